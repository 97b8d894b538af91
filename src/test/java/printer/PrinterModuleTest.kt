/*
 * Calls the EnotifPrinter module through a test host. It checks the bytes the printers receive,
 * the Bluetooth state and device list reported, and the jobs handed to PrintManager.
 * installBuiltinPrinter records what the built-in printer gets, and bluetoothPrinter gives a
 * stream of what a device at an address receives. LoadingWebView finishes each page load, and
 * RecordingPrintManager keeps submitted jobs. Failures surface as CodedException codes.
 */
package printer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import support.LoadingWebView
import support.RecordingPrintManager
import support.app
import support.bluetooth
import support.bluetoothPrinter
import support.installBuiltinPrinter
import support.newHost

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class PrinterModuleTest {
  private val module = PrinterModule()
  private val host = newHost().apply { create(module) }
  private val address = "AA:BB:CC:DD:EE:01"

  private fun call(function: String, vararg args: Any?) = host.call("EnotifPrinter", function, *args)

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }.code

  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

  /** GS v 0 for a chunk of `rows` rows of `width` dots, then the rows, all in one colour. */
  private fun raster(width: Int, rows: Int, fill: Int) =
    bytes(0x1D, 0x76, 0x30, 0, width / 8, 0, rows, 0) + ByteArray(rows * width / 8) { fill.toByte() }

  /**
   * ESC @ starts the receipt, the text lines end in newlines, a 24-row black raster follows and
   * ESC d 4 feeds four lines. In the raster header 384 dots give 48 in the low width byte, so 24
   * rows carry 1152 bytes. The expected text shows é sent as e and € sent as ?.
   */
  private val receipt = bytes(0x1B, 0x40) + "Cafe\nThe x2\nTotal ?5\n".toByteArray() + raster(384, 24, 0xFF) + bytes(0x1B, 0x64, 4)

  @Test
  fun printTestSendsTheReceiptToTheBuiltinPrinter() {
    assertEquals(false, call("hasBuiltin"))
    val builtin = installBuiltinPrinter()
    assertEquals(true, call("hasBuiltin"))
    assertEquals(true, call("printTest", "builtin", null, 384, "Café", listOf("Thé x2", "Total €5")))
    assertArrayEquals(receipt, builtin.printed.toByteArray())
  }

  @Test
  fun withoutTheBuiltinServiceABuiltinPrintFails() {
    val printer = bluetoothPrinter("00:11:22:33:44:55")
    assertEquals("builtin_unavailable", rejection("printTest", "builtin", null, 384, "Café", listOf("Thé x2", "Total €5")))
    // The Bluetooth printer also receives nothing, so a builtin target does not fall back to it.
    assertEquals(0, printer.available())
  }

  @Test
  fun aTargetNeedsAnAddressAndAKnownName() {
    // A bluetooth target with no address fails with no_printer, and an unknown target name fails
    // with unknown_target even when an address is given.
    assertEquals("no_printer", rejection("printTest", "bluetooth", null, 384, "T", listOf<String>()))
    assertEquals("unknown_target", rejection("printTest", "wifi", address, 384, "T", listOf<String>()))
  }

  @Test
  fun bluetoothStateIsNonePermissionOffOrOn() {
    // Without BLUETOOTH_CONNECT the answer is permission, whatever the adapter state. Unsupported
    // hardware gives none even with the permission granted and the adapter enabled.
    assertEquals("permission", call("bluetoothState"))
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(bluetooth).setEnabled(false)
    assertEquals("off", call("bluetoothState"))
    shadowOf(bluetooth).setEnabled(true)
    assertEquals("on", call("bluetoothState"))
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("none", call("bluetoothState"))
  }

  @Test
  fun pairedPrintersListPrintersFirst() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val devices = listOf("Headset" to "AA:00:00:00:00:01", "POS-80 Kitchen" to "AA:00:00:00:00:02")
      .map { (name, mac) -> bluetooth.getRemoteDevice(mac).also { shadowOf(it).setName(name) } }
    // The devices are bonded with the headset first, yet the result lists the POS-named device
    // first, marked as a printer.
    shadowOf(bluetooth).setBondedDevices(LinkedHashSet<BluetoothDevice>(devices))
    assertEquals(
      listOf(
        mapOf("address" to "AA:00:00:00:00:02", "name" to "POS-80 Kitchen", "printer" to true),
        mapOf("address" to "AA:00:00:00:00:01", "name" to "Headset", "printer" to false),
      ),
      call("pairedPrinters"),
    )
  }

  @Test
  fun openBluetoothSettingsStartsThePairingScreen() {
    call("openBluetoothSettings")
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun printUrlPrintsTheRenderedPageOverBluetooth() {
    val printer = bluetoothPrinter(address)
    // With a 384-dot width and a blank render, the page becomes one 64-row chunk of zero bytes, 64
    // × 48 = 3072, between the reset and the feed.
    assertEquals(true, call("printUrl", "https://example.test/r/1#top", "bluetooth", address, 384))
    // The stand-in renderer draws nothing: a white page of the least height, 64 dots.
    assertArrayEquals(bytes(0x1B, 0x40) + raster(384, 64, 0) + bytes(0x1B, 0x64, 4), printer.readNBytes(printer.available()))
  }

  @Test
  fun systemPrintHandsThePageToPrintManager() {
    assertEquals(true, call("systemPrint", "https://example.test/r/1", "Receipt", "80"))
    // The job name is the title passed in, and the media size id is enotif_ followed by the size
    // argument.
    val (name, attributes) = RecordingPrintManager.jobs.last()
    assertEquals(listOf("Receipt", "enotif_80", 3150), listOf(name, attributes.mediaSize!!.id, attributes.mediaSize!!.widthMils))
    // A page that finishes loading again (a redirect, a frame) queues no second job.
    val jobs = RecordingPrintManager.jobs.size
    // webView is read by reflection so onPageFinished can be replayed. The main looper is then
    // idled for a second so that any delayed job would already have been queued.
    val web = ReflectionHelpers.getField<WebView>(module, "webView")
    shadowOf(web).webViewClient.onPageFinished(web, "https://example.test/r/1")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(jobs, RecordingPrintManager.jobs.size)
    // A host made without an activity rejects systemPrint with no_activity.
    val noActivity = newHost(null).apply { create(PrinterModule()) }
    assertEquals("no_activity",
      assertThrows(CodedException::class.java) { noActivity.call("EnotifPrinter", "systemPrint", "u", "j", "a4") }.code)
  }
}
