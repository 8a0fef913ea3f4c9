/*
 * Follows the one physical (not VPN) network with internet that the system picks for its request.
 * Each change replaces current with a new PhysicalPath of a new generation, or null when none is
 * left, and calls onChange; all of it runs on the handler given, where each callback posts itself.
 */
package co.renriro.newbee

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import melretor.SocketProtector

internal class PhysicalNetworks(
    private val context: Context,
    private val handler: Handler,
    private val onChange: (PhysicalPath?) -> Unit,
) {
    val current = AtomicReference<PhysicalPath?>()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start() {
        if (callback != null) return
        val watcher = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { use(this, network) }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                handler.post { use(this, network) }
            }

            override fun onLost(network: Network) {
                handler.post { if (callback === this && current.get()?.network == network) change(null) }
            }
        }
        callback = watcher
        connectivity.requestNetwork(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            watcher,
        )
    }

    /**
     * Forgets the current path without reporting it, so the next start sees its network anew.
     */
    fun stop() {
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        current.set(null)
    }

    private fun use(watcher: ConnectivityManager.NetworkCallback, network: Network) {
        if (callback === watcher && current.get()?.network != network) change(network)
    }

    private fun change(network: Network?) {
        val path = network?.let { PhysicalPath(it, nextGeneration()) }
        current.set(path)
        onChange(path)
    }

    /**
     * The engine hands back the generation it was given with the protector; a socket for any other
     * generation than the current path's is refused.
     */
    fun protector() = SocketProtector { fd, generation ->
        val path = current.get()
        if (path == null || path.generation != generation) throw HostFailure("network_settings_failed")
        if (!(context as VpnService).protect(fd.toInt())) throw HostFailure("network_settings_failed")
    }

    companion object {
        private val generations = AtomicLong()

        fun nextGeneration() = generations.incrementAndGet()
    }
}
