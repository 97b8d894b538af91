// Stand-in for Google Play services' ML Kit text recognition (host service): recognition hands on
// to Debian's tesseract with its English data, reading its TSV output into blocks and lines; when
// either is missing the task fails with MlKitException.UNAVAILABLE, as a model not yet downloaded.
// The system property "tesseract" names another program to run instead.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer
}

interface TextRecognizer : OptionalModuleApi {
  fun process(image: InputImage): Task<Text>
}

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}

internal object TesseractRecognizer : TextRecognizer {
  val background = Executors.newCachedThreadPool()

  fun hasEnglish(): Boolean =
    runCatching { tesseract("--list-langs").lines().any { it.trim() == "eng" } }.getOrDefault(false)

  private fun tesseract(vararg args: String): String {
    val process = ProcessBuilder(System.getProperty("tesseract", "tesseract"), *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
    return out
  }

  override fun process(image: InputImage): Task<Text> = Tasks.call(background) {
    if (!hasEnglish()) throw MlKitException("tesseract with English data is missing", MlKitException.UNAVAILABLE)
    val file = File.createTempFile("ocr", ".img").apply { writeBytes(image.bytes) }
    try {
      // Columns: level page block paragraph line word left top width height conf text; 5 = word.
      val words = tesseract(file.path, "stdout", "-l", "eng", "tsv").lines().drop(1).map { it.split('\t') }
        .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
      Text(words.groupBy { it[2] }.values.map { block ->
        Text.TextBlock(block.groupBy { it[3] to it[4] }.values.map { line ->
          val n = line.map { w -> w.subList(6, 10).map { it.toInt() } }
          Text.Line(
            line.joinToString(" ") { it[11] },
            Rect(n.minOf { it[0] }, n.minOf { it[1] }, n.maxOf { it[0] + it[2] }, n.maxOf { it[1] + it[3] }),
            (line.map { it[10].toFloat() }.average() / 100).toFloat(),
          )
        })
      })
    } finally {
      file.delete()
    }
  }
}
