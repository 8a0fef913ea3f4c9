package co.renriro.newbee

import co.renriro.newbee.host.AndroidHost
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.fail

/** The Dart side for the tests: calls through the channels and keeps every answer and event. */
class Dart(val host: AndroidHost = AndroidHost()) {
    val events = mutableListOf<Map<*, *>>()

    class Answer : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        var error: String? = null

        override fun success(result: Any?) {
            replies += result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies += errorCode
            error = errorCode
        }

        override fun notImplemented() {
            replies += "not implemented"
        }
    }

    init {
        open += host
        host.messenger.listen("newbee/engine/events", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event as Map<*, *>
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        })
        host.run(50)
    }

    val state get() = events.last()

    fun call(
        method: String,
        arguments: Any? = null,
        channel: String = "newbee/engine",
    ) = Answer().also {
        host.messenger.invokeMethod(channel, method, arguments, it)
        until { it.replies.isNotEmpty() }
    }

    /** Runs the host until the condition holds, for at most ms of the device's time. */
    fun until(ms: Long = 5_000, condition: () -> Boolean) {
        repeat((ms / 10).toInt()) {
            if (condition()) return
            host.run(10)
        }
        if (!condition()) fail("not reached; last state $state")
    }

    fun connect(owner: String = "owner-1") {
        call("start", request(owner))
        until { state["phase"] == "connected" }
    }

    companion object {
        private val open = mutableListOf<AndroidHost>()

        /** For each test's end: the service and its threads go, as the process would. */
        fun closeAll() {
            open.forEach(AndroidHost::close)
            open.clear()
        }

        fun config(address: String = "127.0.0.1", tag: String = "proxy") =
            """{"outbounds": [{"tag": "$tag", "protocol": "vless",
                "settings": {"vnext": [{"address": "$address", "port": 443}]}}]}"""

        fun request(owner: String? = "owner-1", config: String = config(), tag: String = "proxy") =
            mapOf(
                "configJson" to config,
                "selectedNode" to mapOf("id" to "node-1", "label" to "Node one"),
                "outboundTag" to tag,
                "ownerKey" to owner,
            )

        /** A 28-byte IPv4 UDP packet from the tunnel's address. */
        val packet = "4500001c0000000040110000ac130001ac1300021234003500080000"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

/** Runs the action and expects it to fail with the code. */
fun failure(code: String, action: () -> Unit) {
    try {
        action()
        fail("expected $code")
    } catch (failure: HostFailure) {
        assertEquals(code, failure.code)
    }
}
