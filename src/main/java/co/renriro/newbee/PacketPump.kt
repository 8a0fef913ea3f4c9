/*
 * Moves packets between the tunnel's descriptor and the engine. A reader thread hands each packet
 * read from the tunnel to submit; the engine's packets wait in a BoundedPacketQueue that a writer
 * thread drains into the tunnel. The descriptor is non-blocking: a read gives one packet, or
 * nothing yet.
 */
package co.renriro.newbee

import android.os.ParcelFileDescriptor
import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

internal class PacketPump(
    input: ParcelFileDescriptor,
    private val gate: SessionGeneration,
    private val generation: Long,
    private val submit: (ByteArray) -> Unit,
    private val fatal: () -> Unit,
) {
    // The streams are never closed, so the descriptor stays open for the service.
    private val reader = FileInputStream(input.fileDescriptor).channel
    private val writer = FileOutputStream(input.fileDescriptor).channel
    private val queue = BoundedPacketQueue()
    private val failed = AtomicBoolean(false)
    @Volatile private var closed = false

    private fun running() = !closed && gate.current(generation)

    fun start() {
        thread("newbee-tun-read") {
            val buffer = ByteBuffer.allocate(65_535)
            while (running()) {
                buffer.clear()
                val count = reader.read(buffer)
                if (count < 0) throw EOFException()
                if (count == 0) {
                    Thread.sleep(10)
                    continue
                }
                // A packet the engine refuses is dropped, as a device drops it.
                runCatching { submit(buffer.array().copyOf(count)) }
            }
        }
        thread("newbee-tun-write") {
            while (running()) {
                val packet = queue.poll(100) ?: continue
                writer.write(ByteBuffer.wrap(packet))
            }
        }
    }

    fun output(packet: ByteArray) {
        if (!running()) throw HostFailure("stale_packet_session")
        queue.offer(packet)
    }

    fun close() {
        closed = true
        queue.close()
    }

    private fun thread(name: String, loop: () -> Unit) =
        Thread({
            try {
                loop()
            } catch (_: Exception) {
                // An I/O error after close belongs to a tunnel the service is closing.
                if (running() && failed.compareAndSet(false, true)) fatal()
            }
        }, name).apply {
            isDaemon = true
            start()
        }
}
