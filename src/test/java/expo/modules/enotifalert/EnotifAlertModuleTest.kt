/*
 * Exercises the EnotifAlert module's functions through a test host with one started activity,
 * backed by Robolectric shadows for audio, power, packages and notifications. A local ApiServer
 * receives the acks. Each test calls functions by name and checks either the returned value or the
 * side effect: the mode named, the player state, the notification removed, the settings activity
 * started or the acks posted. Acks arrive asynchronously, so those tests poll with waitUntil.
 */
package expo.modules.enotifalert

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import api.ApiServer
import app.notify.AckQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import support.allowFullScreenIntents
import support.app
import support.newHost
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class EnotifAlertModuleTest {
  /**
   * Field order matters: the host below is created with this activity, so the activity must be
   * built and set up first.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = newHost(activity).apply { create(EnotifAlertModule()) }
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val server = ApiServer()

  @After fun stop() = server.close()

  private fun call(function: String, vararg args: Any?) = host.call("EnotifAlert", function, *args)

  private fun id(c: Char) = "pm_" + c.toString().repeat(22)

  /**
   * Flattens every received batch into "id:event" strings in arrival order, e.g. id('a') +
   * ":delivered".
   */
  private fun ackedIds() = server.ackBatches.flatMap { b -> (0 until b.length()).map { b.getJSONObject(it) } }
    .map { it.getString("id") + ":" + it.getString("event") }

  @Test
  fun ringerModeNamesTheDeviceMode() {
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    assertEquals("vibrate", call("ringerMode"))
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals("silent", call("ringerMode"))
  }

  @Test
  fun canUseFullScreenFollowsThePermission() {
    allowFullScreenIntents(true)
    assertEquals(true, call("canUseFullScreen"))
    allowFullScreenIntents(false)
    assertEquals(false, call("canUseFullScreen"))
  }

  @Test
  fun playToneLoopsTheRawSoundUntilStopTone() {
    // The media info is registered for the android.resource URI of this raw id. The last call in
    // the test shows that an unknown raw name makes playTone return false.
    val id = app.resources.getIdentifier("ringtone", "raw", app.packageName)
    // Robolectric's MediaPlayer plays what is registered: the device's decoder.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$id")),
      ShadowMediaPlayer.MediaInfo(300, 0))
    var player: MediaPlayer? = null
    // The create listener captures the player the module makes, so its state can be checked from
    // outside.
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    assertEquals(true, call("playTone", "ringtone", true, true))
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
    assertTrue(player!!.isLooping)
    // The ringtone plays as a ringtone: the audio mode stays as it is.
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertEquals(true, call("stopTone"))
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertEquals(false, call("playTone", "no_such_sound", false, false))
  }

  @Test
  fun flushAcksPostsTheQueueToTheApiBaseSet() {
    assertEquals(true, call("setApiBase", server.base))
    AckQueue.enqueue(app, id('a'), "delivered", false, false)
    assertEquals(true, call("acksSupported"))
    assertEquals(true, call("flushAcks"))
    waitUntil { ackedIds() == listOf(id('a') + ":delivered") }
  }

  @Test
  fun cancelCallRemovesTheCallNotification() {
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val callId = "cal_" + "x".repeat(22)
    // The notification is posted under tag enotif-call with the call id's hashCode as its id, and
    // cancelCall has to remove exactly that pair.
    nm.notify("enotif-call", callId.hashCode(), Notification())
    assertEquals(true, call("cancelCall", callId))
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun batteryOptimizationExemptionIsReported() {
    assertEquals(false, call("isIgnoringBatteryOptimizations"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun reliabilitySettingsOpenTheMostExactScreenThatStarts() {
    // With checkActivities on, starting an intent nothing resolves fails. The answer therefore
    // steps down from exact to app to none as screens are missing.
    shadowOf(app).checkActivities(true)
    val packages = shadowOf(app.packageManager)
    assertEquals("none", call("openReliabilitySettings", "autostart"))
    // Once the app details screen resolves, both autostart and battery answer "app".
    packages.addResolveInfoForIntent(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } },
    )
    assertEquals("app", call("openReliabilitySettings", "autostart"))
    assertEquals("app", call("openReliabilitySettings", "battery"))
    // With the vendor autostart activity present, autostart opens it and reports exact, and the
    // started intent carries this package under package_name.
    packages.addActivityIfNotPresent(
      ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
    assertEquals("exact", call("openReliabilitySettings", "autostart"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(app.packageName, started.getStringExtra("package_name"))
  }

  @Test
  fun fullScreenSettingsOpenTheAppsPermissionPage() {
    assertEquals(true, call("openFullScreenSettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.action)
    assertEquals("package:${app.packageName}", started.dataString)
  }

  @Test
  fun aTappedNotificationIsAckedOpenedOnce() {
    call("setApiBase", server.base)
    // The same intent is delivered twice but acked opened once, because the module removes
    // enotif_mid from it the first time.
    val tapped = Intent().putExtra("enotif_mid", id('a'))
    host.newIntent(tapped)
    host.newIntent(tapped)
    assertFalse(tapped.hasExtra("enotif_mid"))
    // A plain "mid" counts only in an intent from FCM.
    host.newIntent(Intent().putExtra("mid", id('b')))
    // The launch intent carries google.message_id, so its mid is read on entering the foreground.
    // Entering twice still yields a single ack for c.
    activity.intent = Intent().putExtra("mid", id('c')).putExtra("google.message_id", "1")
    host.enterForeground()
    host.enterForeground()
    waitUntil { ackedIds().size >= 2 }
    // No ack appears for b, since its intent had no google.message_id.
    assertEquals(listOf(id('a') + ":opened", id('c') + ":opened"), ackedIds())
  }
}
