// The start. The code is hosted: this plays the host's part under Robolectric and no more. It
// creates the four Expo modules with an app context (the application and one started activity),
// then runs the calls in the file named by -Dcalls, one JSON array a line:
// ["Module","function",args...], ["push",{data}] (an FCM intent handed to the push service) or
// ["intent",{extras}] (OnNewIntent). It prints each call's result or rejection code and each
// notification posted (tag, id, channel, title, text). The device here: the API stand-in on a free
// loopback port (setApiBase points at it; what it received is printed last), the app in the
// background, the raw ringtone registered with Robolectric's media player, the built-in printer
// stand-in installed, a Bluetooth printer at 00:11:22:33:44:55 and a renderer that finishes each
// page load (what the printers receive is printed as hex after each call), and a PrintManager that
// keeps the jobs handed to it. The keystore stand-in is installed and the host plays the document
// scanner. In arguments, file:relative/path is a file URI from the working folder and {filesDir}
// the app's files folder.
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import api.ApiServer
import expo.modules.enotifalert.EnotifAlertModule
import expo.modules.enotifalert.RequestMessagingService
import expo.modules.kotlin.ModuleHost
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import printer.PrinterModule
import support.LoadingWebView
import support.RecordingPrintManager
import support.app
import support.bluetoothPrinter
import support.installBuiltinPrinter
import support.installKeystore
import support.newHost
import support.prefs
import support.setAppInBackground
import support.waitUntil
import wallet.WalletModule

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class HostExample {
  private fun Intent.putAll(extras: JSONObject) = apply { extras.keys().forEach { putExtra(it, extras.getString(it)) } }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    // A relative file URI, file:dir/name, is taken from the working folder; {filesDir} is the app's.
    is String -> if (value.startsWith("file:") && !value.startsWith("file:/")) "file://" + File(value.substring(5)).absolutePath
    else value.replace("{filesDir}", app.filesDir.path)
    else -> value
  }

  @Test
  fun run() {
    installKeystore()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The host plays the document scanner: a started scan is answered with two pages.
    lateinit var host: ModuleHost
    host = newHost(activity) {
      shadowOf(activity).nextStartedActivityForResult?.let {
        val pages = arrayListOf(Uri.parse("file:///scans/page-1.jpg"), Uri.parse("file:///scans/page-2.jpg"))
        host.activityResult(activity, it.requestCode, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("pages", pages))
      }
    }
    listOf(EnotifAlertModule(), PrinterModule(), OcrModule(), WalletModule()).forEach { host.create(it) }
    val api = ApiServer()
    host.call("EnotifAlert", "setApiBase", api.base)
    setAppInBackground(true)
    val tone = app.resources.getIdentifier("ringtone", "raw", app.packageName)
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$tone")),
      ShadowMediaPlayer.MediaInfo(300, 0))
    val builtin = installBuiltinPrinter()
    val bluetooth = bluetoothPrinter("00:11:22:33:44:55")
    var builtinSeen = 0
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
      println("$line -> " + result.fold({ if (it == Unit) "done" else it }, { (it as? CodedException)?.code ?: it }))
      val builtinBytes = builtin.printed.toByteArray()
      for ((printer, bytes) in listOf("built-in" to builtinBytes.copyOfRange(builtinSeen, builtinBytes.size),
          "bluetooth" to bluetooth.readNBytes(bluetooth.available())).filter { it.second.isNotEmpty() }) {
        println("  $printer printer received: " + bytes.joinToString("") { "%02x".format(it) })
      }
      builtinSeen = builtinBytes.size
      RecordingPrintManager.jobs.removeFirstOrNull()?.let { (name, attributes) -> println("  print job $name ${attributes.mediaSize}") }
      app.getSystemService(NotificationManager::class.java)!!.activeNotifications.filter { shown.add(it.notification) }.forEach {
        val extras = it.notification.extras
        println("  notification tag=${it.tag} id=${it.id} channel=${it.notification.channelId} " +
          "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
      }
    }
    runCatching { waitUntil { prefs("enotif_acks").getString("queue", "[]") == "[]" } }
    println("API received acks: ${api.ackBatches.joinToString()}")
    println("API received ringing calls: ${api.ringing}")
    api.close()
  }
}
