// The start. The code is hosted: this plays the host's part under Robolectric and no more. It
// creates the four Expo modules with an app context (the application and one started activity),
// then runs the calls in the file named by -Dcalls, one JSON array a line:
// ["Module","function",args...], ["push",{data}] (an FCM intent handed to the push service) or
// ["intent",{extras}] (OnNewIntent). It prints each call's result or rejection code and each
// notification posted (tag, id, channel, title, text).
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import expo.modules.enotifalert.EnotifAlertModule
import expo.modules.enotifalert.RequestMessagingService
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import ocr.OcrModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import printer.PrinterModule
import support.newHost
import wallet.WalletModule

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private fun Intent.putAll(extras: JSONObject) = apply { extras.keys().forEach { putExtra(it, extras.getString(it)) } }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
  }

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val host = newHost()
    listOf(EnotifAlertModule(), PrinterModule(), OcrModule(), WalletModule()).forEach { host.create(it) }
    val shown = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONArray(line)
      val result = runCatching {
        when (call.getString(0)) {
          "push" -> Robolectric.buildService(RequestMessagingService::class.java).create().get().handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString())
              .putAll(call.getJSONObject(1)),
          )
          "intent" -> host.newIntent(Intent().putAll(call.getJSONObject(1)))
          else -> host.call(call.getString(0), call.getString(1), *(2 until call.length()).map { plain(call.get(it)) }.toTypedArray())
        }
      }
      println("$line -> " + result.fold({ it }, { (it as? CodedException)?.code ?: it }))
      app.getSystemService(NotificationManager::class.java)!!.activeNotifications.filter { shown.add(it.notification) }.forEach {
        val extras = it.notification.extras
        println("  notification tag=${it.tag} id=${it.id} channel=${it.notification.channelId} " +
          "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
      }
    }
  }
}
