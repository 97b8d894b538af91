// Stand-in for Google Play services' ML Kit (host service): an image read from a file or content
// URI, kept as its bytes with its size; the rotation of a file is 0.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bytes: ByteArray, val width: Int, val height: Int) {
  val rotationDegrees = 0

  companion object {
    @JvmStatic
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("unreadable: $uri")
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $uri")
      return InputImage(bytes, bounds.outWidth, bounds.outHeight)
    }
  }
}
