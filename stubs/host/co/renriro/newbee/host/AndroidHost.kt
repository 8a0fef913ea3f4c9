/*
 * The host's part of the start, Android's as a device and a user who grants everything would play
 * it, on Robolectric: it installs the keystore, engine and tunnel stand-ins, hands the real
 * NewBeeVpnService's binder to the bridge's bind, starts MainActivity, answers the notification
 * prompt and the VPN consent, starts the service on the bridge's startForegroundService and makes
 * one physical network available.
 */
package co.renriro.newbee.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import co.renriro.newbee.MainActivity
import co.renriro.newbee.NewBeeVpnService
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    val service: NewBeeVpnService
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine.dartExecutor.binaryMessenger
    /** What the user answers to the next VPN consent dialog; a refusal is given once. */
    var consent = true
    /** The physical network on offer; null while there is none. */
    var network: Network? = ShadowNetwork.newInstance(100)
        private set
    private val offered = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private var answered: Any? = null
    private var startId = 0

    init {
        AndroidKeyStoreProvider.install()
        ShadowMelretor.reset()
        Tunnel.reset()
        ShadowVpnService.reset()
        service = Robolectric.buildService(NewBeeVpnService::class.java).create().get()
        val control = Intent("co.renriro.newbee.ENGINE_CONTROL").setClassName(app, NewBeeVpnService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            control,
            ComponentName(app, NewBeeVpnService::class.java),
            service.onBind(control),
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Lets ms of the device's time pass, 10 ms a step, doing the host's part at each step and
     * sleeping pause ms of real time after it.
     */
    fun run(ms: Long, pause: Long = 1) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            answerPrompts()
            startServices()
            offerNetwork()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(pause)
        }
    }

    /** Replaces the physical network with another (or none) and tells the network callbacks. */
    fun changeNetwork(next: Network?) {
        val previous = network
        network = next
        callbacks().forEach { if (next == null) previous?.let(it::onLost) else it.onAvailable(next) }
    }

    /** Sends a packet into the tunnel as an app would; returns what comes back out, if anything. */
    fun sendPacket(packet: ByteArray, ms: Long = 2_000): ByteArray? {
        val app = Tunnel.app ?: return null
        app.write(ByteBuffer.wrap(packet))
        val buffer = ByteBuffer.allocate(65_535)
        repeat((ms / 10).toInt()) {
            run(10)
            if (app.read(buffer) > 0) return buffer.array().copyOf(buffer.position())
        }
        return null
    }

    /** The intent of the foreground notification's stop action, as the system would deliver it. */
    fun deliver(intent: Intent) = service.onStartCommand(intent, 0, ++startId)

    /**
     * Ends the activity and the service, and waits until the service's threads are gone: the
     * engine and the tunnel are one per process, as on a device.
     */
    fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        service.onDestroy()
        val threads = setOf("newbee-vpn-state", "newbee-go-control", "newbee-go-probe", "newbee-tun-read", "newbee-tun-write")
        repeat(1_000) {
            if (Thread.getAllStackTraces().keys.none { it.name in threads }) return
            run(10)
        }
    }

    private fun answerPrompts() {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== answered }?.let {
            answered = it
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            activity.onRequestPermissionsResult(
                it.requestCode,
                it.requestedPermissions,
                IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        val prompt = shadow.nextStartedActivityForResult ?: return
        val granted = consent
        consent = true
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadow.receiveResult(prompt.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == NewBeeVpnService::class.java.name) deliver(intent)
        }
    }

    private fun offerNetwork() {
        val next = network ?: return
        callbacks().forEach { if (offered.add(it)) it.onAvailable(next) }
    }

    /** The network callbacks registered now; each posts to its own handler. */
    private fun callbacks() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
}
