/*
 * The service's handle on the native engine (melretor.Melretor). Engine errors become the codes
 * that the service tells apart: engine_unavailable when the library can't load, node_unreachable
 * for a failed probe, engine_start_failed for the rest.
 */
package co.renriro.newbee

import melretor.Melretor
import melretor.PacketWriter
import melretor.SocketProtector
import org.json.JSONObject

internal class GoPacketEngine {
    data class Snapshot(val upload: Long, val download: Long, val actualOutbound: String?)

    /**
     * Sessions started and not yet stopped, with their configuration, which the probe needs.
     */
    private val sessions = mutableMapOf<String, String>()

    fun start(config: String, output: PacketWriter): String {
        val id = call("engine_start_failed") { Melretor.start(config, output) }
        synchronized(sessions) { sessions[id] = config }
        return id
    }

    fun input(id: String, packet: ByteArray) = call("engine_start_failed") {
        Melretor.inputPacket(id, packet)
    }

    fun stop(id: String) {
        synchronized(sessions) { sessions.remove(id) }
        call("engine_start_failed") { Melretor.stop(id) }
    }

    fun stopAll() = synchronized(sessions) { sessions.keys.toList() }.forEach {
        runCatching { stop(it) }
    }

    fun protector(protector: SocketProtector?, generation: Long) = call("engine_start_failed") {
        Melretor.setSocketProtector(protector, generation)
    }

    fun snapshot(id: String): Snapshot {
        val data = JSONObject(call("engine_start_failed") { Melretor.snapshot(id) })
        return Snapshot(
            data.optLong("upload"),
            data.optLong("download"),
            data.optString("outbound").ifEmpty { null },
        )
    }

    fun probe(id: String, outboundTag: String, probeUrl: String) {
        val config = synchronized(sessions) { sessions[id] } ?: throw HostFailure("node_unreachable")
        call("node_unreachable") {
            Melretor.probe(config, probeUrl, JSONObject().put("outbound", outboundTag).toString())
        }
    }

    private fun <T> call(code: String, action: () -> T): T =
        try {
            action()
        } catch (_: LinkageError) {
            throw HostFailure("engine_unavailable")
        } catch (failure: HostFailure) {
            throw failure
        } catch (_: Exception) {
            throw HostFailure(code)
        }
}
