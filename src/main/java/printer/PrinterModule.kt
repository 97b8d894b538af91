/*
 * Exposes an Expo module that prints receipts through a built-in print service reached by raw
 * Binder transactions, over a Bluetooth serial socket, or through Android's system print dialog.
 * For URL jobs sent to the first two, the page is rendered on the main thread in an offscreen
 * WebView. The bitmap is then encoded to ESC/POS bytes on a worker thread and handed to printTo,
 * which dispatches on the target string. Text jobs skip the WebView and go straight from the
 * receipt builder to printTo. System printing loads the page in a WebView held in a field and
 * passes its adapter to PrintManager. Failures surface as exceptions whose messages are short
 * codes such as no_printer or bluetooth_off.
 */
package printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

class PrinterModule : Module() {
  companion object {
    /**
     * Serial Port Profile UUID, used by both the secure and the insecure RFCOMM attempt in
     * connectToPrinter.
     */
    private val serialPortUuid: UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }

  /**
   * Runs the page-settle delays and the render watchdog; since all of them run on the main looper,
   * the done flags they share need no locking.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Keeps the system-print WebView referenced while its job is prepared.
  private var webView: WebView? = null
  /**
   * Set after the process-wide whole-document draw mode is switched on, so renderUrlToBitmap calls
   * enableSlowWholeDocumentDraw at most once per module instance.
   */
  private var slowDrawEnabled = false

  /**
   * Read on every use, so it throws no_context whenever the React context is gone instead of
   * holding a stale one.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("no_context")

  override fun definition() = ModuleDefinition {
    Name("EnotifPrinter")

    // Whether the built-in Woyou print service is installed.
    Function("hasBuiltin") {
      // Only asks the package manager whether a service resolves for the intent; nothing is bound
      // here.
      val intent = createBuiltinIntent() ?: return@Function false
      context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
    }

    // Bluetooth adapter state: none, permission, off or on.
    Function("bluetoothState") {
      val adapter = findBluetoothAdapter()
      when {
        adapter == null -> "none"
        // Permission is checked before the enabled state, so an adapter that is off and lacks the
        // grant reports permission.
        !hasConnectPermission() -> "permission"
        !adapter.isEnabled -> "off"
        else -> "on"
      }
    }

    // Bonded devices, printers first
    AsyncFunction("pairedPrinters") {
      // No adapter yields an empty list while a missing grant is an error, so callers can tell
      // absent hardware from a denied permission.
      val adapter = findBluetoothAdapter() ?: return@AsyncFunction emptyList<Map<String, Any>>()
      if (!hasConnectPermission()) throw SecurityException("bluetooth_permission")
      // Sorting by the printer flag descending puts true first, and Kotlin's sort is stable, so
      // bonded order is kept within each group.
      adapter.bondedDevices.orEmpty()
        .map { device ->
          val major = device.bluetoothClass?.majorDeviceClass ?: 0
          // A device counts as a printer if its class is imaging or its name contains one of the
          // substrings, ignoring case; unnamed devices can match only by class.
          val looksLikePrinter = major == BluetoothClass.Device.Major.IMAGING ||
            Regex("(?i)print|pos|xp-|mtp|goojprt|pt-|rpp|inner")
              .containsMatchIn(device.name ?: "")
          mapOf(
            "address" to device.address,
            "name" to (device.name ?: device.address),
            "printer" to looksLikePrinter
          )
        }
        .sortedByDescending { it["printer"] as Boolean }
    }

    // System Bluetooth pairing settings
    AsyncFunction("openBluetoothSettings") {
      val intent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // NEW_TASK is needed because the start comes from the React context, which need not be an
      // Activity.
      context.startActivity(intent)
    }

    /**
     * Renders the URL in an offscreen WebView to a bitmap, encodes it as
     * ESC/POS raster and sends it to the built-in service or over Bluetooth.
     */
    AsyncFunction("printUrl") { url: String, target: String, address: String?, width: Int, promise: Promise ->
      renderUrlToBitmap(url, width) { bitmap, error ->
        if (bitmap == null) {
          promise.reject("render_failed", error ?: "render_failed", null)
          return@renderUrlToBitmap
        }

        // Encode + send off the main thread.
        Thread {
          try {
            // Bytes go in this order: initialize, the raster image at the requested width, then
            // buildFeed(4).
            val payload = ByteArrayOutputStream().apply {
              write(EscPosReceiptBuilder.INSTANCE.initializePrinter())
              write(EscPosReceiptBuilder.INSTANCE.bitmapToRaster(bitmap, width))
              write(EscPosReceiptBuilder.INSTANCE.buildFeed(4))
            }.toByteArray()
            // The bitmap is freed as soon as it is encoded, before the slower send, and is not
            // used afterwards.
            bitmap.recycle()
            printTo(target, address, payload)
            // The promise settles from the worker thread, only after printTo has returned or
            // thrown.
            promise.resolve(true)
          } catch (e: Exception) {
            promise.reject("print_failed", e.message ?: "print_failed", e)
          }
        }.start()
      }
    }.runOnQueue(Queues.MAIN)

    /** Prints a text slip built by the ESC/POS encoder, no WebView. */
    AsyncFunction("printTest") { target: String, address: String?, paper: Int, title: String, lines: List<String> ->
      val payload = EscPosReceiptBuilder.INSTANCE.buildReceipt(title, lines, paper)
      // printTo blocks until the data is sent, so true means a completed send; any thrown code
      // rejects the call.
      printTo(target, address, payload)
      true
    }

    // ── System print via Android PrintManager ──
    AsyncFunction("systemPrint") { url: String, jobName: String, paper: String, promise: Promise ->
      val activity = appContext.currentActivity ?: run {
        promise.reject("no_activity", "no_activity", null)
        return@AsyncFunction
      }
      // Runs on the main queue because a WebView must be created and driven on the UI thread.
      val web = WebView(activity).apply {
        settings.apply { javaScriptEnabled = true }
        webViewClient = object : WebViewClient() {
          // onPageFinished can fire more than once; only the first queues a print job.
          private var queued = false

          override fun onPageFinished(view: WebView, loaded: String) {
            if (queued) return
            queued = true
            // The 400 ms delay lets the page settle; the promise resolves once the job is handed
            // to PrintManager, not when printing finishes.
            mainHandler.postDelayed({
              try {
                val pm = activity.getSystemService(Activity.PRINT_SERVICE) as PrintManager
                // MediaSize dimensions are in thousandths of an inch, so 58 mm is about 2283 and
                // 80 mm about 3150; any other paper value falls back to A4.
                val mediaSize = when (paper) {
                  "58" -> PrintAttributes.MediaSize("enotif_58", "58 mm", 2283, 11693)
                  "80" -> PrintAttributes.MediaSize("enotif_80", "80 mm", 3150, 11693)
                  "a5" -> PrintAttributes.MediaSize.ISO_A5
                  else -> PrintAttributes.MediaSize.ISO_A4
                }
                pm.print(
                  jobName,
                  view.createPrintDocumentAdapter(jobName),
                  PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
                )
                promise.resolve(true)
              } catch (e: Exception) {
                promise.reject("print_failed", e.message ?: "print_failed", e)
              }
            }, 400)
          }
        }
      }
      // A later call replaces this reference, so only the newest print WebView is held.
      this@PrinterModule.webView = web
      web.loadUrl(url)
    }.runOnQueue(Queues.MAIN)
  }

  // ── Internals ─────────────────────────────────────────────────────────────

  private fun findBluetoothAdapter(): BluetoothAdapter? {
    return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
  }

  private fun hasConnectPermission(): Boolean {
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); on older versions
    // true is returned.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
    } else true
  }

  private fun printTo(target: String, address: String?, data: ByteArray) {
    // Failures are thrown with short code messages that printUrl and printTest pass into their
    // rejections.
    when (target) {
      "builtin" -> {
        // A missing or failing built-in service is reported as such.
        if (!sendViaBuiltinService(data)) throw IllegalStateException("builtin_unavailable")
      }
      "bluetooth" -> {
        val addr = address ?: throw IllegalArgumentException("no_printer")
        printToBluetooth(addr, data)
      }
      else -> throw IllegalArgumentException("unknown_target")
    }
  }

  /**
   * Setting the package makes the intent explicit, which bindService requires.
   */
  private fun createBuiltinIntent(): Intent? =
    Intent("woyou.aidlservice.jiuiv5.IWoyouService")
      .setPackage("woyou.aidlservice.jiuiv5")

  private fun sendViaBuiltinService(data: ByteArray): Boolean {
    val intent = createBuiltinIntent() ?: return false

    // The latch turns the asynchronous onServiceConnected callback, delivered on the main thread,
    // into a blocking wait, so this method must run off that thread.
    val latch = CountDownLatch(1)
    var serviceBinder: IBinder? = null
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        serviceBinder = service; latch.countDown()
      }
      override fun onServiceDisconnected(name: ComponentName?) {
        serviceBinder = null
      }
    }

    // A throwing bindService, such as on a SecurityException, counts as not bound.
    val bound = try {
      context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    } catch (e: Exception) { false }
    if (!bound) return false

    // Any failure after binding returns false so the caller can report it; the finally block
    // unbinds on every path, including the timeout.
    try {
      // Gives up after three seconds without a connection; the finally block still unbinds.
      if (!latch.await(3, TimeUnit.SECONDS)) return false
      val binder = serviceBinder ?: return false

      // Call the AIDL method via a raw Binder transaction, chunk by chunk.
      val descriptor = "woyou.aidlservice.jiuiv5.IWoyouService"
      // Each transaction carries at most 32768 bytes; a 100,000-byte payload goes as three full
      // chunks and a final one of 1,696 bytes.
      val CHUNK = 32_768
      var offset = 0
      while (offset < data.size) {
        val chunk = data.copyOfRange(offset, min(data.size, offset + CHUNK))
        val request = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
          request.writeInterfaceToken(descriptor)
          request.writeByteArray(chunk)
          // No callback binder.
          request.writeStrongBinder(null)
          // A false transact or an exception raised by readException ends the whole send with
          // false, and the chunks already sent are not undone.
          if (!binder.transact(11, request, reply, 0)) return false
          reply.readException()
        } finally {
          request.recycle()
          reply.recycle()
        }
        offset += chunk.size
      }
      return true
    } catch (e: Exception) {
      return false
    } finally {
      try { context.unbindService(connection) } catch (_: Exception) {}
    }
  }

  private fun printToBluetooth(address: String, data: ByteArray) {
    val adapter = findBluetoothAdapter() ?: throw IllegalStateException("bluetooth_unavailable")
    if (!hasConnectPermission()) throw SecurityException("bluetooth_permission")
    if (!adapter.isEnabled) throw IllegalStateException("bluetooth_off")

    val device = adapter.getRemoteDevice(address)
    // Discovery is stopped first because an ongoing scan slows RFCOMM connects; a
    // SecurityException here is ignored.
    try { adapter.cancelDiscovery() } catch (_: SecurityException) {}

    val socket = connectToPrinter(device)
    try {
      val out = socket.outputStream
      // 1024-byte writes with a short pause between them.
      val CHUNK = 1024
      var offset = 0
      while (offset < data.size) {
        val chunk = min(CHUNK, data.size - offset)
        out.write(data, offset, chunk)
        out.flush()
        offset += chunk
        // A 12 ms pause follows each write of up to 1024 bytes; a 5,000-byte payload takes five
        // writes, the last one 904 bytes.
        Thread.sleep(12)
      }
      // Give the printer time to render before the socket closes.
      Thread.sleep((data.size.toLong() / 40L).coerceIn(400L, 4000L))
    } finally {
      // The close comes after the render wait of size/40 ms clamped to 400–4000: 48,000 bytes
      // waits 1,200 ms, and 10,000 bytes gets the 400 ms floor.
      try { socket.close() } catch (_: Exception) {}
    }
  }

  // Tries standard SPP, its insecure variant, and the channel-1 reflection
  // fallback, in that order.
  private fun connectToPrinter(device: BluetoothDevice): BluetoothSocket {
    // Holds the cause of the latest failure, whether from creating or connecting a socket, to
    // attach to printer_unreachable.
    var lastError: Exception? = null
    for (attempt in listOf<() -> BluetoothSocket>(
      { device.createRfcommSocketToServiceRecord(serialPortUuid) },
      { device.createInsecureRfcommSocketToServiceRecord(serialPortUuid) },
      {
        device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
          .invoke(device, 1) as BluetoothSocket
      }
    )) {
      // A factory that throws skips straight to the next attempt without a connect.
      val socket = try {
        attempt()
      } catch (e: Exception) {
        lastError = e
        continue
      }
      try {
        socket.connect()
        return socket
      } catch (e: Exception) {
        // A socket that failed to connect is closed before the next attempt, so no half-open
        // socket is left.
        try { socket.close() } catch (_: Exception) {}
        lastError = e
      }
    }
    // Reached only when every attempt failed.
    throw IllegalStateException("printer_unreachable", lastError)
  }

  private fun renderUrlToBitmap(
    url: String,
    width: Int,
    callback: (Bitmap?, String?) -> Unit
  ) {
    // 8 printer dots per mm over 96 CSS px per inch.
    val scale = 2.1166666f

    if (!slowDrawEnabled) {
      // Draw the whole document, not only the visible part.
      WebView.enableSlowWholeDocumentDraw()
      slowDrawEnabled = true
    }

    // Uses the current Activity when there is one, otherwise the React context; the view is never
    // attached, so the manual measure and layout give it a size to load into.
    val web = WebView(appContext.currentActivity ?: context).apply {
      settings.apply {
        javaScriptEnabled = true
        useWideViewPort = false
        loadWithOverviewMode = false
        // Pin the text zoom so system font scaling doesn't change the layout.
        textZoom = 100
      }
      setBackgroundColor(Color.WHITE)
      isVerticalScrollBarEnabled = false
      // Scale CSS px to printer dots.
      setInitialScale((100 * scale).roundToInt())
      // The initial scale is 100 × 2.1166666 rounded, or 212 percent; the width is exact and the
      // 2000 height is provisional until the page height is known.
      measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
      )
      layout(0, 0, width, 2000)
    }

    // Shared by the watchdog and the finish handler; whichever runs first sets it and the other
    // does nothing, so the callback fires only once.
    var done = false

    // Watchdog in case the page never finishes loading.
    val timeoutRunnable = Runnable {
      if (!done) { done = true; web.destroy(); callback(null, "timeout") }
    }
    mainHandler.postDelayed(timeoutRunnable, 20_000L)

    web.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, loaded: String) {
        // Let the page settle before measuring.
        mainHandler.postDelayed({
          // Also absorbs repeat onPageFinished calls, each of which schedules its own delayed run.
          if (done) return@postDelayed
          done = true
          mainHandler.removeCallbacks(timeoutRunnable)
          try {
            // contentHeight is in CSS px, so it is scaled and clamped; 1,000 px gives
            // ceil(2116.67) = 2117 rows, and longer pages are cut at 24,000.
            val totalHeight = ceil(view.contentHeight.toDouble() * scale).toInt()
              .coerceIn(64, 24_000)
            view.measure(
              View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, width, totalHeight)
            // ARGB_8888 takes four bytes per pixel, so a 384-wide bitmap at the 24,000-row cap is
            // about 37 MB.
            val bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
            val drawCanvas = Canvas(bitmap)
            // Painting white first makes transparent parts of the page come out white.
            drawCanvas.drawColor(Color.WHITE)
            view.draw(drawCanvas)
            // The WebView is destroyed before the callback on both paths, so the callback may use
            // only the bitmap or the message.
            view.destroy()
            callback(bitmap, null)
          } catch (e: Throwable) {
            view.destroy()
            callback(null, e.message ?: "render_failed")
          }
        }, 700)
      }
    }

    // Replace any fragment with #machine.
    web.loadUrl(url.substringBefore('#') + "#machine")
  }

}
