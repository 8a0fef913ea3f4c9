/*
 * The failure type and the checks shared by the bridge, the service and the request parser.
 */
package co.renriro.newbee

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * A failure that reaches the Dart side only as its short code.
 */
class HostFailure(val code: String) : Exception(code)

object HostProtocol {
    /**
     * Every code this host produces; anything else is reported as the generic failure.
     */
    private val codes = setOf(
        "invalid_arguments", "config_invalid", "config_requires_pinned_endpoint",
        "operation_in_progress", "operation_timeout", "operation_cancelled",
        "vpn_permission_denied", "vpn_configuration_failed", "network_settings_failed",
        "connection_owner_mismatch", "status_unavailable", "engine_unavailable",
        "engine_start_failed", "node_unreachable", "storage_arguments", "storage_unavailable",
        "debug_configuration_unavailable", "invalid_packet", "packet_backpressure",
        "stale_packet_session", "packet_writer_unavailable",
    )

    /**
     * Owner keys are 1 to 64 characters, as EngineRequest limits them, of letters, digits, '-' and
     * '_'.
     */
    fun validOwner(owner: String) = Regex("[A-Za-z0-9_-]{1,64}").matches(owner)

    fun safeCode(code: String) = if (code in codes) code else "vpn_configuration_failed"
}

/**
 * Decodes UTF-8 and refuses malformed bytes instead of replacing them.
 */
fun strictUtf8(bytes: ByteArray): String =
    try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: Exception) {
        throw HostFailure("storage_unavailable")
    }
