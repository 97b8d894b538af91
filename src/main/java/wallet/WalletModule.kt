/*
 * Exposes an Expo native module that runs the ML Kit document scanner and keeps an on-device store
 * of AES-GCM encrypted files. scan launches the scanner through an IntentSender and parks its
 * promise in pendingPromise, which the activity-result handler later settles, so only one scan can
 * be open at a time. seal reads a URI, encrypts it with a keystore key and writes IV plus
 * ciphertext under filesDir/wallet. reveal and remove accept only paths directly inside that
 * folder, and reveal splits the file back into IV and ciphertext to decrypt it.
 */
package wallet

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class WalletModule : Module() {
    // promise of the scan currently shown; settled in OnActivityResult
    private var pendingPromise: Promise? = null

    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("no_context")

    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before the
     * comparison. The parent must equal the wallet folder exactly, so filesDir/wallet/a.enc passes
     * while filesDir/wallet/x/a.enc throws outside_wallet.
     */
    private fun walletFile(path: String): File {
        val root = File(context.filesDir, "wallet").canonicalFile
        val target = File(path).canonicalFile
        if (target.parentFile != root)
            throw IllegalArgumentException("outside_wallet")
        return target
    }

    // AES key in the AndroidKeyStore, created on first use
    private fun walletKey(): SecretKey {
        // load(null) must run before the store can be queried. An existing key under KEY_ALIAS is
        // returned, so every sealed file shares one key.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // The key is limited to GCM without padding, matching the AES/GCM/NoPadding transformation
        // that seal and reveal request.
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    /**
     * A URI with no scheme or the file scheme is read straight from disk, falling back to the raw
     * string when there is no path. Anything else goes through the ContentResolver, and a null
     * stream becomes an unreadable error.
     */
    private fun openUri(uri: String): InputStream {
        val parsed = Uri.parse(uri)
        return if (parsed.scheme == null || parsed.scheme == "file")
            FileInputStream(File(parsed.path ?: uri))
        else context.contentResolver.openInputStream(parsed)
            ?: throw IllegalStateException("unreadable")
    }

    override fun definition() = ModuleDefinition {
        Name("EnotifDocScan")

        // ML Kit document scanner; resolves with the URIs of the scanned
        // pages, or with null when the scan is cancelled.
        AsyncFunction("scan") { maxPages: Int, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("scan_no_activity", "no activity", null)
                return@AsyncFunction
            }
            // A second call while a scan is open is rejected, because replacing the parked promise
            // would leave the first caller unsettled.
            if (pendingPromise != null) {
                promise.reject("scan_busy", "a scan is already open", null)
                return@AsyncFunction
            }
            // The promise is parked before the scanner is asked for its intent, so the result
            // handler can find it and a second call made before the first scan opens is refused.
            pendingPromise = promise
            // The page limit is clamped, so 0 becomes 1 and 50 becomes 20.
            val options = GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(maxPages.coerceIn(1, 20))
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build()
            GmsDocumentScanning.getClient(options)
                .getStartScanIntent(activity)
                .addOnSuccessListener { intentSender ->
                    // If the launch throws, the promise is cleared so that later scans are not
                    // blocked.
                    try {
                        activity.startIntentSenderForResult(
                            intentSender, SCAN_REQUEST, null, 0, 0, 0,
                        )
                    } catch (e: Exception) {
                        pendingPromise = null
                        promise.reject("scan_unavailable", e.message ?: "unavailable", e)
                    }
                }
                .addOnFailureListener { e ->
                    pendingPromise = null
                    promise.reject("scan_unavailable", e.message ?: "unavailable", e)
                }
        }

        OnActivityResult { _, result ->
            if (result.requestCode != SCAN_REQUEST) return@OnActivityResult
            // Results with no parked promise are ignored. Clearing the promise before settling it
            // frees the module for the next scan.
            val promise = pendingPromise ?: return@OnActivityResult
            pendingPromise = null
            // Cancel, or any other result besides RESULT_OK, resolves with null rather than
            // rejecting.
            if (result.resultCode != Activity.RESULT_OK) {
                promise.resolve(null)
                return@OnActivityResult
            }
            // A result that cannot be parsed, or that has no pages, resolves with an empty list.
            val scanData = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
            promise.resolve(
                scanData?.pages?.map { it.imageUri.toString() } ?: emptyList<String>(),
            )
        }

        // On-device wallet: documents are stored encrypted with the keystore key.

        // encrypt a photo/file URI into a sealed wallet file; returns its path
        AsyncFunction("seal") { uri: String, name: String ->
            require(name.matches(Regex("^[A-Za-z0-9_-]{1,80}$"))) { "bad_name" }
            val plain = openUri(uri).use { it.readBytes() }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher picks a fresh one on each call. Prepending it to the
            // ciphertext and tag gives the layout that reveal reads.
            cipher.init(Cipher.ENCRYPT_MODE, walletKey())
            val sealed = cipher.iv + cipher.doFinal(plain)
            val dir = File(context.filesDir, "wallet").apply { mkdirs() }
            // Reusing a name overwrites the earlier file.
            val target = File(dir, "$name.enc")
            target.writeBytes(sealed)
            target.absolutePath
        }

        // decrypt a sealed wallet file back into a data: URI, in memory only;
        // the file holds the 12-byte IV followed by the ciphertext
        AsyncFunction("reveal") { filePath: String, mime: String ->
            val sealed = walletFile(filePath).readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag is used, so a 1000-byte file holds a 12-byte IV and 988 bytes of
            // ciphertext and tag, which decrypt to 972 bytes. A tampered file fails in doFinal
            // instead of returning bytes.
            cipher.init(
                Cipher.DECRYPT_MODE,
                walletKey(),
                GCMParameterSpec(128, sealed, 0, 12),
            )
            val plain = cipher.doFinal(sealed, 12, sealed.size - 12)
            "data:$mime;base64," + Base64.encodeToString(plain, Base64.NO_WRAP)
        }

        // delete a sealed wallet file; returns whether it was deleted
        AsyncFunction("remove") { filePath: String ->
            val target = walletFile(filePath)
            // A missing file yields false without any delete attempt.
            target.exists() && target.delete()
        }
    }

    private companion object {
        const val SCAN_REQUEST = 47211
        const val KEY_ALIAS = "enotif_wallet"
    }
}
