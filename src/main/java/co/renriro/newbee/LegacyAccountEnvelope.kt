/*
 * Reads an account value that an earlier version kept in the preferences newbee_secure_v1: Base64
 * of one version byte, a 12-byte IV, then AES-GCM ciphertext with a 16-byte tag, sealed with the
 * keystore key <package>.newbee.account.v1 and bound as AAD to the package and the key's name.
 */
package co.renriro.newbee

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object LegacyAccountEnvelope {
    fun decode(
        saved: String,
        secretKey: SecretKey,
        packageName: String,
        key: String,
        maxBytes: Int,
    ): String {
        val plain = try {
            val data = Base64.decode(saved, Base64.NO_WRAP)
            // The same 29 bytes of overhead as SecureFiles: version, IV and tag.
            if (data.size < 29 || data.size > maxBytes + 29 || data[0].toInt() != 1) {
                throw HostFailure("storage_unavailable")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, data.copyOfRange(1, 13)))
            cipher.updateAAD("$packageName/$key/legacy".toByteArray())
            cipher.doFinal(data.copyOfRange(13, data.size))
        } catch (failure: HostFailure) {
            throw failure
        } catch (_: Exception) {
            throw HostFailure("storage_unavailable")
        }
        return strictUtf8(plain)
    }
}
