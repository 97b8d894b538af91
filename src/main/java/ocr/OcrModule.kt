/*
 * Exposes an Expo native module that runs on-device text recognition on an image path, makes sure
 * the recognition model is installed, and hashes image files. recognize loads the image, runs it
 * through the shared recognizer, and settles the promise through handleResult or handleFailure.
 * prepare and the unavailable-model failure path both call downloadModel, which checks whether the
 * module is available and asks for installation if it is not, reporting through a Boolean
 * callback.
 */
package ocr

import android.content.Context
import android.net.Uri
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

class OcrModule : Module() {
  /**
   * Evaluated on every access, so recognize, sha256 and downloadModel throw when the React context
   * is absent.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("no_context")

  /**
   * Built on first use, then reused by every recognize call and passed to the availability check
   * and the install request.
   */
  private val recognizer: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

  override fun definition() = ModuleDefinition {
    Name("EnotifOcr")

    // 결과: {width,height,rotation,lines:[{text,x,y,width,height,confidence}]}
    AsyncFunction("recognize") { path: String, promise: Promise ->
      val image = try {
        InputImage.fromFilePath(context, Uri.parse(path))
      } catch (e: Exception) {
        promise.reject("ocr_unreadable", e.message ?: "unreadable", e)
        // Returning here means process never runs on an image that failed to load.
        return@AsyncFunction
      }

      // The listeners run later, so this body returns before the promise is settled.
      recognizer.process(image)
        .addOnSuccessListener { result -> handleResult(result, image, promise) }
        .addOnFailureListener { e -> handleFailure(e, promise) }
    }

    // OCR 모델 사용 가능 여부. 이미 설치돼 있으면 true, 아니면 설치를 요청하고 완료 시 false.
    AsyncFunction("prepare") { promise: Promise ->
      try {
        // Resolves true only when the model is already available; otherwise false, once
        // installation finishes or the check fails. A synchronous throw, such as a missing
        // context, also resolves false.
        downloadModel(PromiseResolver(promise))
      } catch (e: Exception) {
        promise.resolve(false)
      }
    }

    // 이미지 파일의 SHA-256을 64자 소문자 hex로 반환.
    AsyncFunction("sha256") { path: String ->
      val digest = MessageDigest.getInstance("SHA-256")
      val uri = Uri.parse(path)
      // A bare path like "/data/x.jpg" has a null scheme and is read as a file; content URIs go
      // through the content resolver.
      val stream: InputStream = if (uri.scheme == "file" || uri.scheme == null) {
        FileInputStream(File(uri.path ?: path))
      } else {
        context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("unreadable")
      }
      stream.use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val n = input.read(buffer)
          // The read call returns -1 at end of stream, which ends the loop.
          if (n <= 0) break
          digest.update(buffer, 0, n)
        }
      }
      // Each byte becomes two hex digits, with negative bytes wrapped to unsigned, so -1 gives
      // "ff" and 32 digest bytes give 64 characters.
      digest.digest().joinToString("") { "%02x".format(it) }
    }
  }

  private fun handleResult(result: Text, image: InputImage, promise: Promise) {
    val lines = ArrayList<Any?>()
    for (block in result.textBlocks) {
      for (line in block.lines) {
        val box = line.boundingBox
        lines.add(
          mapOf(
            "text" to line.text,
            "x" to (box?.left ?: 0),
            "y" to (box?.top ?: 0),
            "width" to (box?.width() ?: 0),
            "height" to (box?.height() ?: 0),
            "confidence" to line.confidence.toDouble(),
          ),
        )
      }
    }
    promise.resolve(
      mapOf(
        "width" to image.width,
        "height" to image.height,
        "rotation" to image.rotationDegrees,
        "lines" to lines,
      ),
    )
  }

  private fun handleFailure(e: Exception, promise: Promise) {
    if (e is MlKitException) {
      // 코드 14: 모델이 아직 준비되지 않음 — 설치를 요청하고 식별 가능한 코드로 거절한다.
      if (e.errorCode == MlKitException.UNAVAILABLE) {
        // The install is fire-and-forget, and runCatching keeps a synchronous throw from skipping
        // the rejection below.
        runCatching { downloadModel { } }
        promise.reject("ocr_model_downloading", e.message ?: "model_downloading", e)
        return
      }
    }
    promise.reject("ocr_failed", e.message ?: "failed", e)
  }

  private fun downloadModel(onDone: (Boolean) -> Unit) {
    val downloader = ModuleInstall.getClient(context)
    val moduleApi = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    downloader.areModulesAvailable(recognizer, moduleApi)
      .addOnSuccessListener { availability -> downloadIfNeeded(onDone, moduleApi, downloader, availability) }
      .addOnFailureListener { _ -> onDone(false) }
  }

  private fun downloadIfNeeded(
    onDone: (Boolean) -> Unit,
    moduleApi: OptionalModuleApi,
    downloader: ModuleInstallClient,
    availability: ModuleAvailabilityResponse,
  ) {
    if (availability.areModulesAvailable()) {
      onDone(true)
      return
    }
    val request = ModuleInstallRequest.newBuilder().addApi(recognizer).addApi(moduleApi).build()
    // The completion listener fires on success or failure and always reports false, so the caller
    // must retry to learn whether the model is ready.
    downloader.installModules(request).addOnCompleteListener { onDone(false) }
  }

  /**
   * Adapts a promise into the Boolean callback that downloadModel expects.
   */
  private class PromiseResolver(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
      promise.resolve(ready)
    }
  }
}
