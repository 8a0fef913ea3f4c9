/*
 * Stand-in for the native engine behind melretor.Melretor (gomobile's libgojni, not rebuilt): a
 * Robolectric shadow of its native statics. A session starts from a config that parses and uses
 * its first outbound; each packet it gets is counted and answered back through the session's
 * PacketWriter with source and destination swapped; a probe passes only when the tagged outbound
 * has a server and the socket protector last given accepts the socket the probe would use.
 */
package co.renriro.newbee.host

import java.nio.channels.DatagramChannel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import melretor.Melretor
import melretor.PacketWriter
import melretor.SocketProtector
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Melretor::class)
class ShadowMelretor {
    private class Session(val writer: PacketWriter, val outbound: String) {
        val upload = AtomicLong()
        val download = AtomicLong()
    }

    companion object {
        private val sessions = ConcurrentHashMap<String, Session>()
        @Volatile private var protector: SocketProtector? = null
        @Volatile private var protectorGeneration = 0L

        fun reset() {
            sessions.clear()
            protector = null
        }

        @JvmStatic @Implementation
        fun _init() = Unit

        @JvmStatic @Implementation
        fun setSocketProtector(protector: SocketProtector?, generation: Long) {
            this.protector = protector
            protectorGeneration = generation
        }

        @JvmStatic @Implementation
        fun start(config: String, writer: PacketWriter): String {
            val outbound = JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getString("tag")
            return UUID.randomUUID().toString().also { sessions[it] = Session(writer, outbound) }
        }

        @JvmStatic @Implementation
        fun inputPacket(session: String, packet: ByteArray) {
            val item = sessions[session] ?: throw Exception("unknown session")
            item.upload.addAndGet(packet.size.toLong())
            // IPv4 addresses sit at 12 and 16, four bytes each; IPv6 ones at 8 and 24, sixteen each.
            val (from, to, size) = if (packet[0].toInt() ushr 4 == 6) Triple(8, 24, 16) else Triple(12, 16, 4)
            val answer = packet.copyOf()
            packet.copyInto(answer, from, to, to + size)
            packet.copyInto(answer, to, from, from + size)
            item.writer.writePacket(answer)
            item.download.addAndGet(answer.size.toLong())
        }

        @JvmStatic @Implementation
        fun stop(session: String) {
            sessions.remove(session) ?: throw Exception("unknown session")
        }

        @JvmStatic @Implementation
        fun snapshot(session: String): String {
            val item = sessions[session] ?: throw Exception("unknown session")
            return JSONObject()
                .put("upload", item.upload.get())
                .put("download", item.download.get())
                .put("outbound", item.outbound)
                .toString()
        }

        @JvmStatic @Implementation
        fun probe(config: String, target: String, options: String): String {
            val tag = JSONObject(options).getString("outbound")
            val outbounds = JSONObject(config).getJSONArray("outbounds")
            val outbound = (0 until outbounds.length()).map(outbounds::getJSONObject)
                .lastOrNull { it.optString("tag") == tag } ?: throw Exception("no outbound $tag")
            val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            if (server.getString("address").isEmpty()) throw Exception("no server")
            val protector = protector ?: throw Exception("no socket protector")
            // As across the gomobile binding, the callback's exception comes back as an engine error.
            DatagramChannel.open().use {
                try {
                    protector.protectSocket(Tunnel.fdOf(it).toLong(), protectorGeneration)
                } catch (failure: Exception) {
                    throw Exception("socket not protected: ${failure.message}")
                }
            }
            return JSONObject().put("target", target).put("outbound", tag).toString()
        }
    }
}
