package wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.app
import support.installKeystore
import support.newHost
import support.waitUntil

@RunWith(RobolectricTestRunner::class)
class WalletModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Each test replaces this to answer the scanner intent the module starts, using that intent's
   * request code.
   */
  private var scanner: (Intent, Int) -> Unit = { _, _ -> }
  private val host = newHost(activity) {
    // Robolectric hands out each started activity only once, so a scan is answered on the first
    // pump after it starts.
    shadowOf(activity).nextStartedActivityForResult?.let { scanner(it.intent, it.requestCode) }
  }.apply { create(WalletModule()) }
  private val plain = "id card".toByteArray()
  private val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(plain) }

  init { installKeystore() }

  private fun call(function: String, vararg args: Any?) = host.call("EnotifDocScan", function, *args)

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }.code

  private fun answer(requestCode: Int, resultCode: Int, pages: List<String>? = null) = host.activityResult(activity,
    requestCode, resultCode, Intent().apply { pages?.let { putParcelableArrayListExtra("pages", ArrayList(it.map(Uri::parse))) } })

  @Test
  fun scanResolvesThePagesOfTheAnsweredScan() {
    // The module asks for 50 pages here, but the scanner receives a limit of 20.
    scanner = { intent, request ->
      assertEquals(20, intent.getIntExtra("pageLimit", 0))
      answer(request, Activity.RESULT_OK, listOf("file:///scan/1.jpg", "file:///scan/2.jpg"))
    }
    assertEquals(listOf("file:///scan/1.jpg", "file:///scan/2.jpg"), call("scan", 50))
  }

  @Test
  fun anOpenScanIsSettledOnlyByItsOwnResult() {
    scanner = { _, request ->
      answer(request + 1, Activity.RESULT_OK, listOf("file:///other.jpg"))
      assertEquals("scan_busy", rejection("scan", 1))
      answer(request, Activity.RESULT_CANCELED)
    }
    assertNull(call("scan", 1))
    val withoutActivity = newHost(null).apply { create(WalletModule()) }
    assertEquals("scan_no_activity",
      assertThrows(CodedException::class.java) { withoutActivity.call("EnotifDocScan", "scan", 1) }.code)
  }

  @Test
  fun aSecondScanAskedBeforeTheFirstOpensIsRefused() {
    // Drains the setup's tasks, so the looper can turn busy only because of the first scan.
    val looper = shadowOf(Looper.getMainLooper()).apply { idle() }
    // This host runs no main-looper tasks while it waits, so the first scan's start listener stays queued.
    val quiet = ModuleHost(AppContext(app, activity)).apply { create(WalletModule()) }
    // Runs on its own thread because call blocks until the scan settles.
    val first = CompletableFuture.supplyAsync { quiet.call("EnotifDocScan", "scan", 1) }
    waitUntil { !looper.isIdle }
    assertEquals("scan_busy", assertThrows(CodedException::class.java) { quiet.call("EnotifDocScan", "scan", 1) }.code)
    looper.idle()
    quiet.activityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertNull(first.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun sealThenRevealGivesBackTheFileAsADataUri() {
    val sealed = call("seal", Uri.fromFile(photo).toString(), "id_card-1") as String
    assertEquals(File(app.filesDir, "wallet/id_card-1.enc").absolutePath, sealed)
    // The sealed file is the plaintext plus 28 bytes: for the 7-byte "id card", 35.
    assertEquals(12 + plain.size + 16, File(sealed).length().toInt())
    val revealed = call("reveal", sealed, "image/jpeg") as String
    assertEquals("data:image/jpeg;base64,", revealed.substringBefore(',') + ",")
    assertArrayEquals(plain, Base64.decode(revealed.substringAfter(','), Base64.DEFAULT))
    // A plain path works as well as a file URI, and sealing under the same name again gives the
    // same file.
    val again = call("seal", photo.path, "id_card-1") as String
    assertEquals(sealed, again)
  }

  @Test
  fun sealWantsAPlainName() {
    for (name in listOf("", "../up", "a b", "x".repeat(81))) assertEquals("bad_name", rejection("seal", photo.path, name))
  }

  @Test
  fun revealRefusesAChangedFileOrAPathOutsideTheWallet() {
    val sealed = File(call("seal", photo.path, "doc") as String)
    // Changing one byte of the sealed file makes reveal reject; this test doesn't check the code.
    sealed.writeBytes(sealed.readBytes().also { it[20] = (it[20] + 1).toByte() })
    assertThrows(CodedException::class.java) { call("reveal", sealed.path, "image/jpeg") }
    val sub = File(sealed.parentFile, "sub/doc.enc").apply { parentFile!!.mkdirs(); writeBytes(sealed.readBytes()) }
    // Each of these is outside the wallet: a copy in a wallet subfolder, a path whose .. steps
    // lead to files/doc.enc, and a file in the cache.
    for (path in listOf(sub.path, "${sealed.parent}/sub/../../doc.enc", photo.path)) {
      assertEquals("outside_wallet", rejection("reveal", path, "image/jpeg"))
    }
  }

  @Test
  fun removeDeletesOnce() {
    val sealed = call("seal", photo.path, "doc") as String
    assertEquals(true, call("remove", sealed))
    assertEquals(false, call("remove", sealed))
  }
}
