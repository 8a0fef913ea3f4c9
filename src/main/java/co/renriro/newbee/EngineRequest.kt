/*
 * Turns a JSON payload into a checked engine start request and can write it back out as JSON.
 * parse reads the configuration text, the selected node, the outbound tag, the probe URL, the
 * owner key and the origin. It then finds the tagged outbound in the configuration. That outbound
 * must use vless and give only literal IP addresses. Every rejection becomes a HostFailure
 * carrying a short code, so callers only ever see those codes.
 */
package co.renriro.newbee

import java.net.InetAddress
import org.json.JSONObject

data class EngineRequest(
    val configJson: String,
    val nodeId: String,
    val nodeLabel: String,
    val outboundTag: String,
    val probeUrl: String,
    val ownerKey: String?,
    val origin: EngineOrigin?
) {
    /**
     * Builds the same shape that parse reads, with the node nested under selectedNode; a null
     * owner key or origin is written as JSONObject.NULL so the key is still present.
     */
    fun json(): JSONObject = JSONObject()
        .put("configJson", configJson)
        .put("selectedNode", JSONObject().put("id", nodeId).put("label", nodeLabel))
        .put("outboundTag", outboundTag)
        .put("probeUrl", probeUrl)
        .put("ownerKey", ownerKey ?: JSONObject.NULL)
        .put("origin", origin?.let { JSONObject(it.map()) } ?: JSONObject.NULL)

    /**
     * Keeps the configuration and owner key out of anything that prints or logs the request.
     */
    override fun toString() = "EngineRequest(<redacted>)"

    companion object {
        /**
         * 2 MiB, or 2,097,152; it limits both the character count in text and the UTF-8 byte count
         * below.
         */
        const val CONFIG_LIMIT = 2 * 1024 * 1024
        /**
         * Probe URLs are allowed only from this set, and the first entry is the default when
         * probeUrl is absent.
         */
        val probes = setOf(
            "https://cp.cloudflare.com/generate_204",
            "https://www.gstatic.com/generate_204"
        )

        fun parse(value: JSONObject, diagnostics: Boolean = false): EngineRequest {
            try {
                val configJson = text(value, "configJson", CONFIG_LIMIT)
                // The char limit alone is not enough here: 1,100,000 two-byte characters pass text
                // but take 2,200,000 bytes.
                if (configJson.toByteArray(Charsets.UTF_8).size > CONFIG_LIMIT) {
                    throw HostFailure("config_invalid")
                }
                val selected = value.getJSONObject("selectedNode")
                val nodeId = text(selected, "id", 256)
                val nodeLabel = text(selected, "label", 200)
                val outboundTag = text(value, "outboundTag", 128)
                val probeUrl = if (value.has("probeUrl")) {
                    text(value, "probeUrl", 256)
                } else probes.first()
                if (probeUrl !in probes) {
                    throw HostFailure("invalid_arguments")
                }
                // isNull is true both for a missing key and for an explicit JSON null.
                val ownerKey = if (value.isNull("ownerKey")) {
                    null
                } else text(value, "ownerKey", 64)
                if (ownerKey != null && !HostProtocol.validOwner(ownerKey)) {
                    throw HostFailure("invalid_arguments")
                }
                // A request with no owner key is accepted only when diagnostics is set.
                if (ownerKey == null && !diagnostics) {
                    throw HostFailure("invalid_arguments")
                }
                val config = JSONObject(configJson)
                val outbounds = config.getJSONArray("outbounds")
                var selectedOutbound: JSONObject? = null
                // The loop never breaks, so if tags repeat, the last outbound with a matching tag
                // wins.
                for (index in 0 until outbounds.length()) {
                    val item = outbounds.getJSONObject(index)
                    if (item.optString("tag") == outboundTag) {
                        selectedOutbound = item
                    }
                }
                val outbound = selectedOutbound
                    ?: throw HostFailure("config_invalid")
                if (outbound.optString("protocol") != "vless") {
                    throw HostFailure("config_invalid")
                }
                val servers = outbound.getJSONObject("settings")
                    .optJSONArray("vnext")
                    ?: throw HostFailure("config_invalid")
                if (servers.length() == 0) {
                    throw HostFailure("config_invalid")
                }
                // Every vnext entry must pass, not just the first.
                for (index in 0 until servers.length()) {
                    val address = servers.getJSONObject(index).getString("address")
                    if (!literalAddress(address)) {
                        throw HostFailure(
                            "config_requires_pinned_endpoint"
                        )
                    }
                }
                val origin = if (value.isNull("origin")) null else {
                    val item = value.getJSONObject("origin")
                    val lat = item.getDouble("latitude")
                    val lon = item.getDouble("longitude")
                    // The isFinite check rejects NaN, which would otherwise slip through the range
                    // tests.
                    if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                        throw HostFailure("invalid_arguments")
                    }
                    EngineOrigin(text(item, "displayName", 100), lat, lon)
                }
                return EngineRequest(
                    configJson, nodeId, nodeLabel, outboundTag,
                    probeUrl, ownerKey, origin
                )
            } catch (error: HostFailure) {
                throw error
            } catch (_: Exception) {
                throw HostFailure("config_invalid")
            }
        }

        private fun text(value: JSONObject, key: String, limit: Int): String {
            // A missing key throws a JSON exception, which parse reports as config_invalid. A
            // number or other non-string value fails the cast and gives invalid_arguments.
            val item = value.get(key) as? String
                ?: throw HostFailure("invalid_arguments")
            if (item.isBlank() || item.length > limit) {
                throw HostFailure("invalid_arguments")
            }
            return item
        }

        // Accepts only literal IPv4 or IPv6 addresses, never host names.
        private fun literalAddress(value: String): Boolean {
            // The hex, colon and dot pattern keeps host names from reaching getByName, so only a
            // literal is parsed. A 16-byte result means IPv6, while an IPv4-mapped form yields 4
            // bytes and is rejected.
            if (':' in value) {
                if (!value.matches(Regex("[0-9a-fA-F:.]+"))) {
                    return false
                }
                return try {
                    InetAddress.getByName(value).address.size == 16
                } catch (_: Exception) {
                    false
                }
            }
            val parts = value.split('.')
            return parts.size == 4 && parts.all {
                val number = it.toIntOrNull()
                number != null && number in 0..255 && number.toString() == it
            }
        }
    }
}
