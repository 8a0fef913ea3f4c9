package co.renriro.newbee

import co.renriro.newbee.host.Tunnel
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @After
    fun close() = Dart.closeAll()

    @Test
    fun startConnectsAndCarriesTraffic() {
        val dart = Dart()
        assertEquals(null, dart.call("start", Dart.request()).replies.single())
        dart.until { dart.state["phase"] == "connected" }
        assertTrue(dart.events.any { it["phase"] == "connecting" })
        assertEquals(true, dart.state["engineReady"])
        assertEquals("node-1", dart.state["actualNodeId"])
        assertNotNull(dart.state["lastVerifiedAt"])

        val answer = dart.host.sendPacket(Dart.packet)!!
        // The engine stand-in answers with the addresses swapped.
        assertArrayEquals(Dart.packet.copyOfRange(16, 20), answer.copyOfRange(12, 16))
        dart.until { dart.state["uploadBytes"] == 28 && dart.state["downloadBytes"] == 28 }
    }

    @Test
    fun startRefusesAnOutboundItCannotReach() {
        val dart = Dart()
        val empty = """{"outbounds": [{"tag": "proxy", "protocol": "vless", "settings": {"vnext": []}}]}"""
        assertEquals("config_invalid", dart.call("start", Dart.request(config = empty)).error)
        assertEquals("config_invalid", dart.call("start", Dart.request(tag = "other")).error)
        assertEquals(
            "config_requires_pinned_endpoint",
            dart.call("start", Dart.request(config = Dart.config("node.example"))).error,
        )
    }

    @Test
    fun withoutPhysicalNetworkTheSessionFailsAfter20Seconds() {
        val dart = Dart()
        dart.host.changeNetwork(null)
        dart.call("start", Dart.request())
        dart.host.run(19_000)
        assertEquals("connecting", dart.state["phase"])
        dart.until(2_000) { dart.state["phase"] == "failed" }
        assertEquals("network_settings_failed", dart.state["errorCode"])
    }

    @Test
    fun probeFailureEndsASessionThatNeverConnectedButIsRetriedAfterOne() {
        val dart = Dart()
        Tunnel.protectRefused = true
        dart.call("start", Dart.request())
        dart.until { dart.state["phase"] == "failed" }
        assertEquals("node_unreachable", dart.state["errorCode"])

        Tunnel.protectRefused = false
        dart.connect()
        Tunnel.protectRefused = true
        dart.host.changeNetwork(ShadowNetwork.newInstance(200))
        dart.host.run(3_000)
        assertEquals("connecting", dart.state["phase"])
        Tunnel.protectRefused = false
        dart.until(10_000) { dart.state["phase"] == "connected" }
    }

    @Test
    fun countersCarryOverAPathRestart() {
        val dart = Dart()
        dart.connect()
        dart.host.sendPacket(Dart.packet)
        dart.until { dart.state["uploadBytes"] == 28 }
        val first = dart.state["sessionId"]
        dart.host.changeNetwork(ShadowNetwork.newInstance(200))
        dart.until { dart.state["phase"] == "connected" && dart.state["sessionId"] != first }
        dart.host.run(1_500)
        assertEquals(28, dart.state["uploadBytes"])
        dart.host.sendPacket(Dart.packet)
        dart.until { dart.state["uploadBytes"] == 56 }
    }

    @Test
    fun pumpQueueLimits() {
        val gate = SessionGeneration()
        val pump = PacketPump(Tunnel.establish(false), gate, gate.advance(), {}, {})
        failure("invalid_packet") { pump.output(ByteArray(19) { 0x45 }) }
        failure("invalid_packet") { pump.output(ByteArray(40) { 0x25 }) }
        // Not started, so nothing drains: 32 full packets fill the 2 MiB, then the count caps.
        val large = ByteArray(65_535).also { it[0] = 0x45 }
        repeat(32) { pump.output(large) }
        failure("packet_backpressure") { pump.output(large) }
        val counted = PacketPump(Tunnel.establish(false), gate, gate.advance(), {}, {})
        repeat(256) { counted.output(Dart.packet) }
        failure("packet_backpressure") { counted.output(Dart.packet) }
        gate.advance()
        failure("stale_packet_session") { counted.output(Dart.packet) }
    }

    @Test
    fun parseRefusals() {
        fun parse(change: JSONObject.() -> Unit) = EngineRequest.parse(JSONObject(Dart.request()).apply(change))
        failure("config_requires_pinned_endpoint") { parse { put("configJson", Dart.config("node.example")) } }
        failure("config_requires_pinned_endpoint") { parse { put("configJson", Dart.config("::ffff:127.0.0.1")) } }
        failure("invalid_arguments") { parse { put("probeUrl", "https://example.invalid/generate_204") } }
        failure("invalid_arguments") {
            parse { put("origin", JSONObject().put("displayName", "X").put("latitude", 91.0).put("longitude", 0.0)) }
        }
        parse { put("configJson", Dart.config("::1")) }
    }
}
