package support

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import woyou.aidlservice.jiuiv5.BuiltinPrinterService

/** The renderer stand-in: a page load finishes as soon as it starts. It draws nothing. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
  @Implementation
  override fun loadUrl(url: String) {
    performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }
}

/** Makes the built-in printer stand-in the installed service bound for its intent. */
fun installBuiltinPrinter(): BuiltinPrinterService {
  val service = BuiltinPrinterService()
  val component = ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService")
  val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage(component.packageName)
  shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)
  shadowOf(app.packageManager).addServiceIfNotPresent(component)
  shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(intent.action))
  return service
}

val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

/** Bluetooth on and allowed, a printer paired at `address`; returns what it receives over its socket. */
fun bluetoothPrinter(address: String, name: String = "XP-58"): PipedInputStream {
  shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  shadowOf(bluetooth).setEnabled(true)
  val device: BluetoothDevice = bluetooth.getRemoteDevice(address)
  shadowOf(device).setName(name)
  shadowOf(bluetooth).setBondedDevices(setOf(device))
  // Robolectric hands every device the same socket; its own pipe holds only 1 KiB.
  val received = PipedInputStream(1 shl 20)
  shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream(received))
  return received
}


/** Robolectric's PrintManager has no print service behind it: this one keeps each job handed to it. */
@Implements(PrintManager::class)
class RecordingPrintManager {
  @Implementation
  fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob? {
    jobs.add(name to attributes)
    return null
  }

  companion object {
    val jobs = java.util.concurrent.CopyOnWriteArrayList<Pair<String, PrintAttributes>>()
  }
}
