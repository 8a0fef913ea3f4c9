package co.renriro.newbee

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import co.renriro.newbee.host.AndroidKeyStoreProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun close() = Dart.closeAll()

    @Test
    fun sessionThroughTheChannels() {
        val dart = Dart()
        dart.connect()
        assertEquals("connected", (dart.call("snapshot").replies.single() as Map<*, *>)["phase"])
        assertEquals("operation_in_progress", dart.call("start", Dart.request()).error)
        assertEquals("connection_owner_mismatch", dart.call("stop", mapOf("ownerKey" to "owner-2")).error)
        assertEquals(listOf(null), dart.call("stop", mapOf("ownerKey" to "owner-1")).replies)
        dart.until { dart.state["phase"] == "disconnected" }
        assertEquals(listOf(null), dart.call("clearOwner", mapOf("ownerKey" to "owner-1")).replies)
        assertNull(SecureFiles(dart.host.app).read("engine-state", 32_768)?.let { JSONObject(it).opt("ownerKey") }
            ?.takeIf { it != JSONObject.NULL })
        assertEquals("invalid_arguments", dart.call("start", mapOf("ownerKey" to 7)).error)
        assertEquals("invalid_arguments", dart.call("start", "not a map").error)
        assertEquals("not implemented", dart.call("loadDebugConfiguration").replies.single())
    }

    @Test
    fun refusedConsentAndTimeout() {
        val dart = Dart()
        dart.host.consent = false
        assertEquals("vpn_permission_denied", dart.call("start", Dart.request()).error)
        // Nobody answers the consent now: the start times out after 25 s.
        val answer = Dart.Answer()
        dart.host.messenger.invokeMethod("newbee/engine", "start", Dart.request(), answer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24_000))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(0, answer.replies.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf<Any?>("operation_timeout"), answer.replies)
    }

    @Test
    fun aRefusedConsentIsAskedAgainOnTheNextStart() {
        val dart = Dart()
        dart.host.consent = false
        assertEquals("vpn_permission_denied", dart.call("start", Dart.request()).error)
        dart.connect()
    }

    @Test
    fun oneStartAtATimeAndStopCancelsIt() {
        val dart = Dart()
        val start = Dart.Answer()
        dart.host.messenger.invokeMethod("newbee/engine", "start", Dart.request(), start)
        assertEquals("operation_in_progress", dart.call("start", Dart.request("owner-2")).error)
        val stop = dart.call("stop", mapOf("ownerKey" to "owner-1"))
        assertEquals(listOf<Any?>("operation_cancelled"), start.replies)
        assertEquals(listOf(null), stop.replies)
        dart.host.run(2_000)
        assertEquals("disconnected", dart.state["phase"])
    }

    @Test
    fun lateRepliesAreDroppedAndCloseFailsWhatIsPending() {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        // A service that keeps the requests and answers only when told.
        val held = mutableListOf<Message>()
        val service = Messenger(Handler(Looper.getMainLooper()) { held += Message.obtain(it); true })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("co.renriro.newbee.ENGINE_CONTROL").setClassName(app, NewBeeVpnService::class.java.name),
            ComponentName(app, NewBeeVpnService::class.java),
            service.binder,
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        val late = Dart.Answer()
        messenger.invokeMethod("newbee/engine", "snapshot", null, late)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_000))
        assertEquals(listOf<Any?>("operation_timeout"), late.replies)
        val request = held.single { it.what == 3 }
        request.replyTo.send(Message.obtain(null, 100).apply {
            data = Bundle().apply {
                putLong("request", request.data.getLong("request"))
                putString("json", "{}")
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, late.replies.size)

        val pending = Dart.Answer()
        messenger.invokeMethod("newbee/engine", "snapshot", null, pending)
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        assertEquals(listOf<Any?>("status_unavailable"), pending.replies)
    }

    @Test
    fun commandsAreOneShotExpireAndAreCapped() {
        AndroidKeyStoreProvider.install()
        val commands = CommandStore(RuntimeEnvironment.getApplication())
        val request = EngineRequest.parse(JSONObject(Dart.request()))
        val id = commands.create(request)
        assertEquals(request, commands.consume(id, diagnostics = false))
        failure("config_invalid") { commands.consume(id, diagnostics = false) }

        val old = commands.create(request)
        ShadowSystemClock.advanceBy(Duration.ofMillis(30_001))
        failure("operation_timeout") { commands.consume(old, diagnostics = false) }

        repeat(16) { commands.create(request) }
        failure("operation_in_progress") { commands.create(request) }
        // Expired commands no longer count.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30_001))
        commands.create(request)
    }
}
