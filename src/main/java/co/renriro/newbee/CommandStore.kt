/*
 * Stores engine requests as short-lived command records in the secure file store, each named by a
 * random UUID. A caller creates a record and later consumes it within 30 seconds of elapsed time.
 * Each record holds its creation time from elapsedRealtime and the request JSON. consume deletes
 * the record whether or not parsing succeeds, so a command can be taken only once. Expired records
 * are pruned before each create, and at most 16 may exist at once.
 */
package co.renriro.newbee

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import java.util.UUID

class CommandStore(context: Context) {
    private val files = SecureFiles(context)

    fun create(request: EngineRequest): String {
        pruneExpired()
        // Pruning runs first, so only live records count toward the 16-record cap.
        if (files.names(prefix = "command-").size >= 16) {
            throw HostFailure("operation_in_progress")
        }
        val id = UUID.randomUUID().toString()
        // elapsedRealtime counts from boot and ignores wall-clock changes. It restarts at boot, so
        // a record from before a reboot gets a negative age and fails the range check.
        val envelope = JSONObject()
            .put("createdElapsed", SystemClock.elapsedRealtime())
            .put("request", request.json())
        files.write("command-$id", envelope.toString(), LIMIT)
        return id
    }

    fun consume(id: String, diagnostics: Boolean): EngineRequest {
        if (!validId(id)) throw HostFailure("invalid_arguments")
        try {
            val raw = files.read("command-$id", LIMIT) ?: throw HostFailure("config_invalid")
            val envelope = JSONObject(raw)
            val age = SystemClock.elapsedRealtime() - envelope.getLong("createdElapsed")
            // Example: a record created at 100,000 ms and consumed at 131,000 ms has an age of
            // 31,000, which is outside 0..30,000, so it times out.
            if (age !in 0..30_000) throw HostFailure("operation_timeout")
            return EngineRequest.parse(envelope.getJSONObject("request"), diagnostics)
        } finally {
            delete(id)
        }
    }

    fun delete(id: String) {
        if (validId(id)) files.delete("command-$id")
    }

    fun clearOwner(owner: String) {
        files.names(prefix = "command-").forEach { name ->
            try {
                val envelope = JSONObject(files.read(name, LIMIT) ?: return@forEach)
                val request = envelope.getJSONObject("request")
                // Records that cannot be read or parsed are skipped silently and left in place.
                if (request.optString("ownerKey") == owner) files.delete(name)
            } catch (_: Exception) {
            }
        }
    }

    private fun pruneExpired() {
        files.names(prefix = "command-").forEach { name ->
            try {
                val envelope = JSONObject(files.read(name, LIMIT) ?: return@forEach)
                val age = SystemClock.elapsedRealtime() - envelope.getLong("createdElapsed")
                if (age !in 0..30_000) files.delete(name)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val LIMIT = 4 * 1_048_576
        fun validId(id: String): Boolean =
            try {
                // Only an id equal to its own canonical string passes, so an uppercase or
                // short-form id is rejected and no other text reaches the file name.
                UUID.fromString(id).toString() == id
            } catch (_: Exception) {
                false
            }
    }
}
