// Stand-in for Google Play services' document scanner (host UI). The scanner screen is started
// through an IntentSender for an intent with action SCAN (extra "pageLimit"); it answers with a
// result intent whose extra "pages" lists the page image URIs.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(val pageLimit: Int) {
  class Builder {
    private var pageLimit = 1

    /**
     * This stub ignores gallery import, result formats and scanner mode, unlike the ML Kit
     * builder, which keeps them; only the page limit reaches the scan intent.
     */
    fun setGalleryImportAllowed(allowed: Boolean) = this

    fun setPageLimit(pageLimit: Int) = apply { this.pageLimit = pageLimit }

    fun setResultFormats(format: Int) = this

    fun setScannerMode(mode: Int) = this

    fun build() = GmsDocumentScannerOptions(pageLimit)
  }

  companion object {
    const val RESULT_FORMAT_JPEG = 101
    const val SCANNER_MODE_FULL = 1
  }
}

object GmsDocumentScanning {
  const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"

  @JvmStatic
  fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
  fun getStartScanIntent(activity: Activity): Task<IntentSender> {
    val intent = Intent(GmsDocumentScanning.ACTION_SCAN).setPackage(activity.packageName)
      .putExtra("pageLimit", options.pageLimit)
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
  }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
  class Page(val imageUri: Uri)

  companion object {
    @JvmStatic
    fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
      val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) data?.getParcelableArrayListExtra("pages", Uri::class.java)
      else @Suppress("DEPRECATION") data?.getParcelableArrayListExtra<Uri>("pages")
      return uris?.let { GmsDocumentScanningResult(it.map(::Page)) }
    }
  }
}
