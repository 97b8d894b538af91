package support

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Expo host stand-in over the Robolectric application and a started activity. */
fun newHost(activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()) =
  ModuleHost(AppContext(RuntimeEnvironment.getApplication(), activity)) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
  }
