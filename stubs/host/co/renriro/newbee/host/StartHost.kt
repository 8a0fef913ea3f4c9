/*
 * The start command (see README): plays the Dart UI from a calls file, on the host that
 * AndroidHost plays. Each line is `CHANNEL METHOD [JSON arguments]`, `wait MS`, `packet HEX` (sent
 * into the tunnel; what comes back out is printed) or `deny` (the next VPN consent is refused).
 * Every reply and every event on newbee/engine/events is printed as it comes.
 */
package co.renriro.newbee.host

import co.renriro.newbee.flutterMap
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartHost {
    @Test
    fun play() {
        val host = AndroidHost()
        host.messenger.listen("newbee/engine/events", object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event ${text(event)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("event error $errorCode")
        })
        host.run(100)
        File(System.getProperty("calls")).readLines().map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val parts = line.split(Regex("\\s+"), limit = 3)
                when (parts[0]) {
                    "wait" -> host.run(parts[1].toLong(), pause = 10)
                    "deny" -> host.consent = false
                    "packet" -> {
                        val packet = parts[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        val answer = host.sendPacket(packet)
                        println("packet -> ${answer?.joinToString("") { "%02x".format(it) } ?: "nothing"}")
                    }
                    else -> {
                        val arguments = parts.getOrNull(2)?.let { JSONObject(it).flutterMap() }
                        host.messenger.invokeMethod(parts[0], parts[1], arguments, reply(line))
                        host.run(200)
                    }
                }
            }
        host.close()
    }

    private fun reply(call: String) = object : MethodChannel.Result {
        private val name = call.split(Regex("\\s+")).take(2).joinToString(" ")
        override fun success(result: Any?) = println("reply $name: success ${text(result)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("reply $name: error $errorCode")
        override fun notImplemented() = println("reply $name: not implemented")
    }

    private fun text(value: Any?) = if (value is Map<*, *>) JSONObject(value).toString() else value.toString()
}
