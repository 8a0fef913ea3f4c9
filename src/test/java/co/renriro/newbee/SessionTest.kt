package co.renriro.newbee

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import co.renriro.newbee.host.Tunnel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val dart = Dart()

    @After
    fun close() = Dart.closeAll()

    @Test
    fun notificationShowsThePhaseAndStops() {
        dart.connect()
        val manager = dart.host.app.getSystemService(NotificationManager::class.java)
        dart.until { shadowOf(manager).getNotification(9_101)?.extras?.getString(Notification.EXTRA_TEXT) == "已连接" }
        val shown = shadowOf(manager).getNotification(9_101)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
        dart.host.deliver(shadowOf(shown.actions[0].actionIntent).savedIntent)
        dart.until { dart.state["phase"] == "disconnected" && shadowOf(dart.host.service).isForegroundStopped }
    }

    @Test
    fun lostNetworkWaitsAndTheNextOneResumes() {
        dart.connect()
        dart.host.sendPacket(Dart.packet)
        dart.until { dart.state["uploadBytes"] == 28 }
        val tunnel = Tunnel.app
        dart.host.changeNetwork(null)
        dart.host.run(25_000)
        assertEquals("connecting", dart.state["phase"])
        assertEquals(emptyList<Any>(), Tunnel.underlying)
        dart.host.changeNetwork(ShadowNetwork.newInstance(300))
        dart.until { dart.state["phase"] == "connected" }
        assertSame(tunnel, Tunnel.app)
        assertEquals(listOf(dart.host.network), Tunnel.underlying)
        dart.host.run(1_500)
        assertEquals(28, dart.state["uploadBytes"])
    }

    @Test
    fun failuresAfterAVerifiedConnectionRetryWithBackoff() {
        dart.connect()
        Tunnel.protectRefused = true
        dart.host.changeNetwork(ShadowNetwork.newInstance(300))
        val starts = mutableListOf<Long>()
        var seen = dart.state["sessionId"]
        dart.until(60_000) {
            val id = dart.events.last { it["engineReady"] == true }["sessionId"]
            if (id != seen) {
                seen = id
                starts += SystemClock.uptimeMillis()
            }
            starts.size == 7
        }
        val gaps = starts.zipWithNext { a, b -> b - a }
        listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 16_000).zip(gaps).forEach { (delay, gap) ->
            assertTrue("$gaps", gap in delay until delay + 900)
        }
    }

    @Test
    fun revokeEndsTheSessionForGood() {
        dart.connect()
        dart.host.service.onRevoke()
        dart.until { dart.state["phase"] == "disconnected" }
        assertEquals("vpn_permission_denied", dart.state["errorCode"])
        assertEquals("operation_in_progress", dart.call("start", Dart.request()).error)
    }

    @Test
    fun recreatedServiceRestoresTheOwnerOnly() {
        dart.connect()
        val files = SecureFiles(dart.host.app)
        val connected = files.read("engine-state", 32_768)!!
        // The process dies: the file keeps the connected state.
        dart.host.service.onDestroy()
        dart.host.run(500)
        files.write("engine-state", connected, 32_768)
        val fresh = Robolectric.buildService(NewBeeVpnService::class.java).create().get()
        val replies = mutableListOf<JSONObject>()
        val inbox = Messenger(Handler(Looper.getMainLooper()) { replies += JSONObject(it.data.getString("json")!!); true })
        Messenger(fresh.onBind(Intent("co.renriro.newbee.ENGINE_CONTROL")))
            .send(Message.obtain(null, 3).apply { replyTo = inbox })
        dart.until { replies.isNotEmpty() }
        assertEquals("owner-1", replies[0].getString("ownerKey"))
        assertEquals("disconnected", replies[0].getString("phase"))
        assertTrue(replies[0].isNull("actualNodeId"))
        fresh.onDestroy()
    }
}
