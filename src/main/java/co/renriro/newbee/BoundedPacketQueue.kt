/*
 * Buffers IP packets in a queue capped both by packet count and by total bytes, rejecting packets
 * that fail basic IPv4 or IPv6 length checks. Offers run under the instance lock and store a copy
 * of each packet. Polls wait up to a timeout without that lock. After close, the queue is emptied
 * and later offers fail.
 */
package co.renriro.newbee

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BoundedPacketQueue(
    private val maxPackets: Int = 256,
    private val maxBytes: Int = 2_097_152
) {
    private val queue = ArrayBlockingQueue<ByteArray>(maxPackets)
    private val bytes = AtomicInteger(0)
    private var closed = false

    @Synchronized
    fun offer(packet: ByteArray) {
        if (closed) throw HostFailure("stale_packet_session")
        // IP version from the high nibble of the first byte
        val version = packet.firstOrNull()?.toInt()?.ushr(4)?.and(0x0f)
        // An empty array gives a null version and is rejected. A version 4 packet needs at least
        // 20 bytes and a version 6 packet at least 40.
        if (
            packet.size > 65_535 ||
            version !in setOf(4, 6) ||
            version == 4 && packet.size < 20 ||
            version == 6 && packet.size < 40
        ) {
            throw HostFailure("invalid_packet")
        }
        if (bytes.get() + packet.size > maxBytes) {
            throw HostFailure("packet_backpressure")
        }
        // The bytes are reserved before the offer and released if the queue is already at
        // maxPackets, so the counter tracks what is actually queued.
        bytes.addAndGet(packet.size)
        if (!queue.offer(packet.copyOf())) {
            bytes.addAndGet(-packet.size)
            throw HostFailure("packet_backpressure")
        }
    }

    fun poll(timeoutMs: Long): ByteArray? {
        val packet = queue.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
        // If close resets the counter to zero while a packet is being taken, the subtraction would
        // go negative; it is clamped at zero instead.
        bytes.updateAndGet { current -> (current - packet.size).coerceAtLeast(0) }
        return packet
    }

    @Synchronized
    fun close() {
        closed = true
        queue.clear()
        bytes.set(0)
    }

    fun queuedBytes(): Int = bytes.get()
}
