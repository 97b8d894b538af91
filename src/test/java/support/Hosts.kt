package support

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Process
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.lang.reflect.Proxy
import java.security.Security
import keystore.AndroidKeyStoreProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val app get() = RuntimeEnvironment.getApplication()

/**
 * The Expo host stand-in over the Robolectric application and a started activity; while a call
 * waits it runs the main looper, then `whileWaiting` (to play a screen the call started).
 */
fun newHost(activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get(), whileWaiting: () -> Unit = {}) =
  ModuleHost(AppContext(app, activity)) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    whileWaiting()
  }

/** The Android Keystore stand-in, installed as the device has it. */
fun installKeystore() {
  if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
}

/** Waits up to 10 s for what another thread (a flush, a server) does. */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(5)
  }
}

/** Puts the app's process in the background or foreground (Robolectric starts it in the foreground). */
fun setAppInBackground(background: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
  listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
    importance = if (background) ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }),
)

/** Answers NotificationManager.canUseFullScreenIntent, which Robolectric leaves to a service. */
fun allowFullScreenIntents(allowed: Boolean) {
  val service = ReflectionHelpers.callStaticMethod<Any>(NotificationManager::class.java, "getService")
  val type = Class.forName("android.app.INotificationManager")
  ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService",
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "canUseFullScreenIntent") allowed else method.invoke(service, *args.orEmpty())
    })
}

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
