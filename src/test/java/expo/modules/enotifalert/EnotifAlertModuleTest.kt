package expo.modules.enotifalert

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.newHost

@RunWith(RobolectricTestRunner::class)
class EnotifAlertModuleTest {
  private val host = newHost().apply { create(EnotifAlertModule()) }
  private val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @Test
  fun ringerModeNamesTheDeviceMode() {
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    assertEquals("vibrate", host.call("EnotifAlert", "ringerMode"))
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals("silent", host.call("EnotifAlert", "ringerMode"))
  }
}
