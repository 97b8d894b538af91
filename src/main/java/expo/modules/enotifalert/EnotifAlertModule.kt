/*
 * Bridges native alert helpers to JavaScript as the EnotifAlert module: tone playback and ringer
 * mode through SoundPlayer, full-screen call notification checks and cancellation, battery and
 * reliability settings screens, and a stored API base URL. Most exposed functions first need the
 * React context and return a fixed fallback when it is absent. Opened-notification acks enter
 * through two lifecycle hooks, new intents and activity foregrounding, which both route to
 * dispatchNewIntent; it queues an "opened" ack in AckQueue and schedules a flush.
 */
package expo.modules.enotifalert

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import app.notify.AckQueue
import app.notify.DeviceSettingsHelper
import app.notify.SoundPlayer

/**
 * Exposes alert tones, full-screen call notification helpers, acks and
 * device reliability settings to JS.
 */
class EnotifAlertModule : Module() {
  // Acks a tapped notification carried by the intent, then strips its id
  // extras so the same intent is not acked twice.
  private fun dispatchNewIntent(intent: Intent) {
    // Without a React context the extras are left in place, so a later foreground check can still
    // ack the intent.
    val ctx = appContext.reactContext ?: return
    // The plain "mid" extra is only trusted when the intent came from FCM.
    val mid = intent.getStringExtra("enotif_mid")
      ?: if (intent.hasExtra("google.message_id")) intent.getStringExtra("mid") else null
    if (mid != null) {
      // Both keys are removed whichever one supplied the id, so neither path matches the intent
      // again.
      intent.removeExtra("enotif_mid")
      intent.removeExtra("mid")
      AckQueue.enqueue(ctx, mid, "opened", true, false)
      AckQueue.scheduleFlush(ctx)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("EnotifAlert")

    Function("canUseFullScreen") {
      val ctx = appContext.reactContext ?: return@Function false
      RequestMessagingService.hasFullScreenIntentPermission(ctx)
    }

    Function("playTone") { name: String, looping: Boolean, speakerphone: Boolean ->
      val ctx = appContext.reactContext ?: return@Function false
      SoundPlayer.play(ctx, name, looping, speakerphone)
    }

    Function("stopTone") {
      val ctx = appContext.reactContext ?: return@Function false
      SoundPlayer.stop(ctx)
      true
    }

    Function("ringerMode") {
      // The fallbacks differ by function: "normal" here, "none" for the settings opener, false
      // elsewhere.
      val ctx = appContext.reactContext ?: return@Function "normal"
      SoundPlayer.getRingerModeName(ctx)
    }

    Function("setApiBase") { url: String ->
      val ctx = appContext.reactContext ?: return@Function false
      // apply() writes asynchronously, so true is returned before the value reaches disk.
      ctx.getSharedPreferences("enotif_alert", Context.MODE_PRIVATE)
        .edit()
        .putString("api", url)
        .apply()
      true
    }

    Function("cancelCall") { mid: String ->
      val ctx = appContext.reactContext ?: return@Function false
      RequestMessagingService.cancelCallNotification(ctx, mid)
      true
    }

    Function("isIgnoringBatteryOptimizations") {
      val ctx = appContext.reactContext ?: return@Function false
      DeviceSettingsHelper.isBatteryOptimizationIgnored(ctx)
    }

    Function("openReliabilitySettings") { what: String ->
      val ctx = appContext.reactContext ?: return@Function "none"
      DeviceSettingsHelper.openSettings(ctx, what)
    }

    Function("flushAcks") {
      val ctx = appContext.reactContext ?: return@Function false
      AckQueue.scheduleFlush(ctx)
      true
    }

    // Answers true without a context, unlike the other functions.
    Function("acksSupported") { true }

    Function("openFullScreenSettings") {
      val ctx = appContext.reactContext ?: return@Function false
      // API 34 and newer get the dedicated full-screen intent permission page, while older
      // versions fall back to the app's notification settings.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + ctx.packageName)
        )
      } else {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
          Settings.EXTRA_APP_PACKAGE, ctx.packageName
        )
      }
      // Needed because the activity is started from a context that may not be an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Returns false instead of throwing when startActivity fails, for example when no activity
      // handles the action.
      runCatching { ctx.startActivity(intent) }.isSuccess
    }

    OnNewIntent { intent ->
      dispatchNewIntent(intent)
    }

    // Also checks the current activity's intent whenever it enters the foreground.
    OnActivityEntersForeground {
      val activity = appContext.currentActivity
      activity?.intent?.let { dispatchNewIntent(it) }
    }
  }
}
