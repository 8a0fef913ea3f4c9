/*
 * Handles secure-storage read, write and delete calls from a Flutter method channel for a fixed
 * set of keys, each with its own byte limit. File work runs on one shared background thread, and
 * the reply is posted back on the main looper. Reads first try the file store, then fall back to
 * an older SharedPreferences store whose values are decrypted with a keystore key, copied into the
 * file store and removed from the old store. Writes and deletes also clear the old entry, except
 * for "profile", which the legacy path skips.
 */
package co.renriro.newbee

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKey

class AccountSecureStore(private val context: Context) {
    private val files = SecureFiles(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only these keys are accepted. Each value is the byte limit passed to file reads and writes;
     * for example, "profile" allows 4 * 1,048,576 = 4,194,304 bytes.
     */
    private val keys = mapOf(
        "session" to 65_536,
        "connection_origin" to 2_048,
        "account_deletion" to 32_768,
        "profile" to 4 * 1_048_576
    )

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as? Map<*, *>
        val key = arguments?.get("key") as? String
        val maxBytes = key?.let(keys::get)
        // The key is checked before the method name, so an unsupported method with a bad key gets
        // "storage_arguments" rather than notImplemented.
        if (key == null || maxBytes == null) {
            result.error("storage_arguments", "Invalid secure storage operation.", null)
            return
        }
        val value = arguments?.get("value") as? String

        if (call.method !in setOf("read", "write", "delete")) {
            result.notImplemented()
            return
        }
        // The worker lives in the companion object, so every instance shares one thread and
        // operations run one at a time in submit order.
        worker.execute {
            try {
                // File names use hyphens in place of underscores, so "connection_origin" becomes
                // "connection-origin", while the legacy store keeps the original key.
                val output = when (call.method) {
                    "read" -> files.read(key.replace('_', '-'), maxBytes)
                        ?: readLegacy(key, maxBytes)
                    "write" -> {
                        // A missing value on write is caught below and reported as the generic
                        // "storage_unavailable" error.
                        files.write(
                            key.replace('_', '-'),
                            value ?: throw HostFailure("storage_unavailable"),
                            maxBytes
                        )
                        removeLegacy(key)
                        null
                    }
                    else -> {
                        files.delete(key.replace('_', '-'))
                        removeLegacy(key)
                        null
                    }
                }
                // MethodChannel results must be delivered on the platform thread, so both outcomes
                // are posted to the main looper.
                main.post { result.success(output) }
            } catch (_: Exception) {
                main.post {
                    result.error("storage_unavailable", "Secure storage is unavailable.", null)
                }
            }
        }
    }

    private fun removeLegacy(key: String) {
        if (key == "profile") return
        // commit writes synchronously and returns false on failure; the lazy message block then
        // throws HostFailure before check can build its own exception.
        check(
            context.getSharedPreferences("newbee_secure_v1", Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .commit()
        ) { throw HostFailure("storage_unavailable") }
    }

    private fun readLegacy(key: String, maxBytes: Int): String? {
        if (key == "profile") return null
        val saved = context.getSharedPreferences("newbee_secure_v1", Context.MODE_PRIVATE)
            .getString(key, null)
            ?: return null
        // AndroidKeyStore must be loaded before keys can be looked up.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val secretKey = keyStore.getKey("${context.packageName}.newbee.account.v1", null)
            as? SecretKey ?: throw HostFailure("storage_unavailable")
        val value =
            LegacyAccountEnvelope.decode(saved, secretKey, context.packageName, key, maxBytes)
        // Migration: the decoded value is saved to the file store before the legacy entry is
        // removed, so later reads find it in the file store.
        files.write(key.replace('_', '-'), value, maxBytes)
        removeLegacy(key)
        return value
    }

    companion object {
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "newbee-secure-store")
        }
    }
}
