/*
 * Stores small strings as encrypted files under the app's no-backup directory, using an AES-GCM
 * key held in the Android Keystore. Each public operation runs inside locked, which serializes
 * callers within the process through a shared monitor and across processes through a file lock.
 * Writes encrypt with a fresh IV, bind the file name as associated data, then replace the file
 * atomically. Reads reverse this and reject data that is oversized, malformed or fails
 * authentication. Names are checked against a pattern before they become paths.
 */
package co.renriro.newbee

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class SecureFiles(private val context: Context) {
    private val directory = File(context.noBackupFilesDir, "newbee-independent")
    private val alias = "${context.packageName}.newbee.secure.v2"

    private fun file(name: String): File {
        // Names must be 1 to 100 lowercase letters, digits or hyphens, so no path separators or
        // dots can appear; "token-1" maps to token-1.aead.
        if (!Regex("[a-z0-9-]{1,100}").matches(name)) {
            throw HostFailure("storage_arguments")
        }
        return File(directory, "$name.aead")
    }

    /**
     * The JVM monitor is taken first, then an exclusive lock on .lock held until action returns.
     * The monitor matters because FileChannel.lock throws OverlappingFileLockException when the
     * same JVM already holds an overlapping lock.
     */
    private fun <T> locked(action: () -> T): T {
        synchronized(processLock) {
            if (!directory.exists() && !directory.mkdirs()) {
                throw HostFailure("storage_unavailable")
            }
            // Only the owner can use the directory.
            Os.chmod(directory.path, OsConstants.S_IRWXU)
            RandomAccessFile(File(directory, ".lock"), "rw").use { lock ->
                lock.channel.lock().use {
                    return action()
                }
            }
        }
    }

    /**
     * Read passes false, so a missing key fails instead of creating a fresh key that could never
     * decrypt existing files; only write creates the key.
     */
    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) {
            throw HostFailure("storage_unavailable")
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
            }
            .generateKey()
    }

    /**
     * The associated data ties each ciphertext to its package and name, so a file copied under
     * another name fails authentication on read.
     */
    private fun aad(name: String) = "${context.packageName}/$name/v1".toByteArray()

    // File layout: 1 version byte, 12-byte IV, then ciphertext with a 16-byte GCM tag (29 bytes overhead).
    fun read(name: String, limit: Int): String? {
        return locked {
            val target = file(name)
            // AtomicFile can recover from a .bak left by an interrupted write, so the file counts
            // as present if either path exists.
            if (!target.exists() && !File("${target.path}.bak").exists()) return@locked null
            val data = AtomicFile(target).openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Reading stops once the data would exceed limit plus the 29 bytes of
                    // overhead; with limit 100, at most 129 bytes are accepted.
                    if (output.size() + count > limit + 29) throw HostFailure("storage_unavailable")
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            // Data shorter than the overhead, or with a version byte other than 1, is rejected
            // before any decryption.
            if (data.size < 29 || data[0].toInt() != 1) throw HostFailure("storage_unavailable")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                GCMParameterSpec(128, data.copyOfRange(1, 13))
            )
            cipher.updateAAD(aad(name))
            // Bytes 13 onward hold the ciphertext and tag. doFinal verifies the tag and throws on
            // a mismatch, and the plaintext is decoded with strictUtf8.
            strictUtf8(cipher.doFinal(data.copyOfRange(13, data.size)))
        }
    }

    fun write(name: String, value: String, limit: Int) = locked {
        val plain = value.toByteArray()
        // limit bounds the UTF-8 plaintext, matching the bound read applies after subtracting
        // overhead.
        if (plain.size > limit) throw HostFailure("storage_unavailable")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so with randomized encryption required the provider generates one,
        // which is then read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD(aad(name))
        if (cipher.iv.size != 12) throw HostFailure("storage_unavailable")
        // This layout must match what read parses: version 1, a 12-byte IV, then ciphertext with
        // its tag.
        val packed = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
        val target = file(name)
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(packed)
            // The temporary file is flushed to disk before finishWrite swaps it in.
            output.fd.sync()
            atomic.finishWrite(output)
            Os.chmod(target.path, OsConstants.S_IRUSR or OsConstants.S_IWUSR)
        } catch (error: Exception) {
            // failWrite discards the partial new file, leaving the previous contents in place,
            // then the error is rethrown.
            atomic.failWrite(output)
            throw error
        }
    }

    fun delete(name: String) = locked {
        val target = file(name)
        AtomicFile(target).delete()
        // Checking all three paths confirms that no current, backup or pending copy remains.
        if (
            target.exists() ||
                File("${target.path}.bak").exists() ||
                File("${target.path}.new").exists()
        ) {
            throw HostFailure("storage_unavailable")
        }
    }

    /**
     * Only files ending in .aead are listed, so .lock is skipped; prefix is compared against the
     * raw file name.
     */
    fun names(prefix: String): List<String> = locked {
        directory
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".aead") }
            .map { it.name.removeSuffix(".aead") }
    }

    companion object {
        /**
         * This monitor is shared by all instances, so separate SecureFiles objects in one process
         * still serialize.
         */
        private val processLock = Any()
    }
}
