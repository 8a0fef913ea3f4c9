/*
 * Stand-in for the TUN device and the network side of Android, which Robolectric lacks. establish
 * gives the service one end of a connected loopback UDP pair, a real two-way descriptor that keeps
 * packet boundaries, and keeps the other end (app) for the host, which sends packets into the
 * tunnel as an app would and reads what comes out.
 */
package co.renriro.newbee.host

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

object Tunnel {
    /** The host's end of the last tunnel established. */
    @Volatile var app: DatagramChannel? = null
    @Volatile private var device: DatagramChannel? = null
    @Volatile var underlying: List<Network>? = null
    /** A device that refuses to keep sockets off the tunnel. */
    @Volatile var protectRefused = false

    fun reset() {
        app?.close()
        device?.close()
        app = null
        device = null
        underlying = null
        protectRefused = false
    }

    fun fdOf(channel: DatagramChannel): Int = ReflectionHelpers.callInstanceMethod(channel, "getFDVal")

    fun establish(blocking: Boolean): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val device = DatagramChannel.open().bind(loopback)
        val app = DatagramChannel.open().bind(loopback)
        device.connect(app.localAddress)
        app.connect(device.localAddress)
        device.configureBlocking(blocking)
        app.configureBlocking(false)
        this.app?.close()
        this.device?.close()
        this.device = device
        this.app = app
        return ParcelFileDescriptor(ReflectionHelpers.callInstanceMethod<FileDescriptor>(device, "getFD"))
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        return Tunnel.establish(ReflectionHelpers.getField(config, "blocking"))
    }
}

@Implements(VpnService::class)
class ShadowTunnelService : ShadowVpnService() {
    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        Tunnel.underlying = networks?.toList()
        return true
    }

    @Implementation
    fun protect(socket: Int): Boolean = !Tunnel.protectRefused
}
