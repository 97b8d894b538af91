/*
 * Calls the EnotifOcr module through a test host against a two-line PNG in the test resources.
 * Some tests set the tesseract system property to a missing path so the module cannot find its
 * model. The property is cleared after each test so later tests find the model again.
 */
package ocr

import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.newHost

@RunWith(RobolectricTestRunner::class)
class OcrModuleTest {
  private val host = newHost().apply { create(OcrModule()) }
  private val image = File("src/test/resources/ocr/two-lines.png").absoluteFile

  private fun call(function: String, vararg args: Any?) = host.call("EnotifOcr", function, *args)

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }.code

  @After fun restore() { System.clearProperty("tesseract") }

  @Test
  fun recognizeReadsBothLinesWithTheirBoxes() {
    val result = call("recognize", "file://$image") as Map<*, *>
    // The fixture is 360 by 110 with rotation 0. Lines come back top to bottom, and the first
    // line's box ends at or above the second line's top.
    assertEquals(listOf(360, 110, 0), listOf(result["width"], result["height"], result["rotation"]))
    val lines = (result["lines"] as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("HELLO WORLD", "Table 4 ready"), lines.map { it["text"] })
    assertTrue(lines[0]["y"] as Int + lines[0]["height"] as Int <= lines[1]["y"] as Int)
    assertTrue(lines.all { (it["confidence"] as Double) in 0.5..1.0 && it["width"] as Int > 100 })
  }

  @Test
  fun recognizeRejectsAnUnreadableFileOrAMissingModel() {
    assertEquals("ocr_unreadable", rejection("recognize", "file:///no/such.png"))
    System.setProperty("tesseract", "/no/such/tesseract")
    // A readable image with a missing model is rejected as ocr_model_downloading, not as
    // ocr_unreadable.
    assertEquals("ocr_model_downloading", rejection("recognize", "file://$image"))
  }

  @Test
  fun prepareIsTrueOnlyWhenTheModelIsThere() {
    assertEquals(true, call("prepare"))
    System.setProperty("tesseract", "/no/such/tesseract")
    assertEquals(false, call("prepare"))
  }

  @Test
  fun sha256HashesAPathOrAFileUri() {
    // A plain path and a file URI of the same image give the same hex digest.
    val digest = "21af82c87e87a5a7d09621f83f28ba163d88e3ab38def58a52d4007b93c22e68"
    assertEquals(digest, call("sha256", image.path))
    assertEquals(digest, call("sha256", "file://$image"))
  }
}
