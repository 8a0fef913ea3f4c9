/*
 * Runs a VPN session as an Android service that takes control messages from same-uid clients,
 * drives a packet engine and reports its state to subscribers. All mutable state is read and
 * written on the single "newbee-vpn-state" handler thread. Engine start, stop and protector calls
 * run on a one-thread control executor, and reachability probes run on another; their results are
 * posted back to the handler thread. A generation counter is advanced on every start, path change,
 * stop and teardown, and each async step checks it so work from an older session drops out. A
 * session moves from start to physical network found, tunnel established, engine started, pump
 * running and probe verified, with backoff retries or a finish on failure.
 */
package co.renriro.newbee

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import org.json.JSONObject
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class NewBeeVpnService : VpnService() {
    /**
     * Holds the reply target and request id taken from a Message, so a response can still be sent
     * later from a finish completion after the handler has returned.
     */
    private data class Reply(val recipient: Messenger?, val requestId: Long)

    /**
     * Shared with every packet pump. advance returns the new generation and current(g) tells
     * whether g is still the latest, which is how callbacks from an older session are ignored.
     */
    private val gate = SessionGeneration()
    private lateinit var thread: HandlerThread
    private lateinit var worker: Handler
    private lateinit var files: SecureFiles
    private lateinit var commands: CommandStore
    private lateinit var networks: PhysicalNetworks
    private lateinit var inbox: Messenger
    private val engine = GoPacketEngine()
    /**
     * One thread with a queue of four. With CallerRunsPolicy, a full queue makes the posting
     * thread run the task itself, so an engine stop is never dropped.
     */
    private val coreWorker = executor("newbee-go-control", true)
    /**
     * Uses AbortPolicy, so a probe submitted while four are already queued throws
     * RejectedExecutionException, which verify turns into a recovery attempt.
     */
    private val probes = executor("newbee-go-probe", false)
    private var tunnel: ParcelFileDescriptor? = null
    private var pump: PacketPump? = null
    private var coreId: String? = null
    private var activeCommand: String? = null
    private var request: EngineRequest? = null
    private var tick: Runnable? = null
    private var recovery: Runnable? = null
    /**
     * Backoff for recovery retries. It doubles with each scheduled attempt (1s, 2s, 4s, 8s), then
     * stays at 16s, and goes back to 1s after a verified connection or cancelRecovery.
     */
    private var recoveryDelayMs = 1_000L
    /**
     * Volatile because onStartCommand, onRevoke and onDestroy read or set these on the main
     * thread, while the rest of the code runs on the worker thread.
     */
    @Volatile private var foreground = false
    @Volatile private var closing = false

    /**
     * Keyed by binder, so a client that subscribes twice replaces its entry instead of adding a
     * second one. Entries are removed when a send to them fails.
     */
    private val listeners = linkedMapOf<IBinder, Messenger>()
    private var state = EngineState()
    /**
     * Traffic totals from engine runs that a path restart replaced. They are added to each new
     * engine snapshot, so the counters do not fall back to zero within one session.
     */
    private var cumulativeUp = 0L
    private var cumulativeDown = 0L

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("newbee-vpn-state").also { it.start() }
        worker = Handler(thread.looper)
        files = SecureFiles(this)
        commands = CommandStore(this)
        networks = PhysicalNetworks(this, worker) { pathChanged(it) }
        // Only messages sent from this app's own uid are handled.
        inbox = Messenger(Handler(thread.looper) { message ->
            if (message.sendingUid == android.os.Process.myUid()) handle(message)
            // Returning true marks every message as consumed, including ones from other uids that
            // were ignored.
            true
        })
        // Restores only the owner key from the persisted snapshot. A missing, malformed or
        // invalid-owner file leaves the default. The connection fields are always reset, because
        // no session survives the service being recreated.
        worker.post {
            runCatching {
                files.read("engine-state", 32_768)
                    ?.let(::JSONObject)?.optString("ownerKey")
                    ?.takeIf(HostProtocol::validOwner)
                    ?.let { state.ownerKey = it }
            }
            state.resetConnection()
            publish()
        }
    }

    /**
     * Only the control action gets the messenger binder; any other bind falls through to
     * VpnService's default.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == "co.renriro.newbee.ENGINE_CONTROL") inbox.binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "co.renriro.newbee.STOP" -> worker.post { stop(null, null) }
            "co.renriro.newbee.ACTIVATE" -> {
                try {
                    ensureForeground()
                } catch (_: Exception) {
                    worker.post { fail("network_settings_failed") }
                }
                // If nothing has started within 30 seconds of ACTIVATE (no pending request and no
                // running engine), the service leaves the foreground and stops itself.
                worker.postDelayed({ if (request == null && coreId == null) removeForeground() }, 30_000)
            }
        }
        return START_NOT_STICKY
    }

    // Message codes: 1 start, 2 stop, 3 snapshot, 4 subscribe, 5 unsubscribe, 6 clear owner, 7 cancel command.
    private fun handle(message: Message) {
        // A HostFailure becomes an error reply carrying its code, and any other exception becomes
        // the generic code. Successful subscribe, unsubscribe and cancel send no reply.
        try {
            when (message.what) {
                1 -> start(message)
                // The owner is optional here. When one is given and a session is running for a
                // different owner, stop throws connection_owner_mismatch.
                2 -> stop(message.ownerArgument(optional = true), message)
                3 -> respond(message, JSONObject(state.map()).toString())
                4 -> {
                    // A subscribe without replyTo returns early and is ignored without any reply.
                    val recipient = message.replyTo ?: return
                    listeners[recipient.binder] = recipient
                    // A new subscriber gets the current snapshot at once instead of waiting for
                    // the next change.
                    event(recipient)
                }
                5 -> {
                    val recipient = message.replyTo ?: return
                    listeners.remove(recipient.binder)
                }
                6 -> clearOwner(message.ownerArgument(optional = false)!!, message)
                7 -> {
                    val command = message.data.getString("command") ?: throw HostFailure("invalid_arguments")
                    val expectedOwner = message.ownerArgument(optional = true)
                    // Stops only when the envelope equals the one that started the active session,
                    // so a cancel for an earlier command does nothing.
                    if (CommandStore.validId(command) && activeCommand == command &&
                        (expectedOwner == null || state.ownerKey == expectedOwner)
                    ) {
                        stop(expectedOwner, null)
                    }
                }
            }
        } catch (failure: HostFailure) {
            respond(message, error = failure.code)
        } catch (_: Exception) {
            respond(message, error = "vpn_configuration_failed")
        }
    }

    /**
     * An absent key gives null only when optional is true. A non-string value, or one failing
     * validOwner, throws invalid_arguments; for code 6 an absent key also throws.
     */
    private fun Message.ownerArgument(optional: Boolean): String? {
        val value = data.get("ownerKey")
        if (value == null && optional) return null
        val owner = value as? String ?: throw HostFailure("invalid_arguments")
        if (!HostProtocol.validOwner(owner)) throw HostFailure("invalid_arguments")
        return owner
    }

    private fun start(message: Message) {
        // Only one session at a time. Start is refused while closing, while a request is pending,
        // or in any phase other than disconnected or failed.
        if (closing || request != null || state.phase !in setOf("disconnected", "failed")) {
            throw HostFailure("operation_in_progress")
        }
        // prepare returns a non-null intent while user consent for the VPN is still needed.
        if (prepare(this) != null) throw HostFailure("vpn_permission_denied")
        val envelope = message.data.getString("command") ?: throw HostFailure("invalid_arguments")
        // Any exception from consume reaches handle before any field of the service has changed.
        val next = commands.consume(envelope, diagnostics = false)
        ensureForeground()
        request = next
        activeCommand = envelope
        // A fresh EngineState drops the previous error, counters and timestamps; only the
        // request's owner, node and origin are copied in.
        state = EngineState().apply {
            phase = "connecting"
            ownerKey = next.ownerKey
            selectedId = next.nodeId
            selectedLabel = next.nodeLabel
            origin = next.origin
        }
        cumulativeUp = 0
        cumulativeDown = 0
        // Advancing here invalidates delayed work and callbacks left over from an earlier session.
        val generation = gate.advance()
        publish()
        try {
            // The tunnel is not built here. It is built only when pathChanged reports a physical
            // network.
            networks.start()
            // Watchdog: if after 20 seconds the same generation is still current, no engine runs,
            // and no network has appeared, the session fails.
            worker.postDelayed({
                if (gate.current(generation) && coreId == null) {
                    if (networks.current.get() == null) fail("network_settings_failed")
                }
            }, 20_000)
            // Success is replied as soon as network watching has begun; connection progress
            // reaches clients only through events.
            respond(message)
        } catch (_: Exception) {
            // The reply is captured first because finish runs its completion later, after the
            // engine has been stopped on coreWorker.
            val reply = message.reply()
            finish("failed", "network_settings_failed") {
                respond(reply, error = "network_settings_failed")
            }
        }
    }

    /**
     * A path change cancels any pending backoff retry, resets the delay, and restarts at once.
     */
    private fun pathChanged(path: PhysicalPath?) {
        cancelRecovery()
        restartOnPath(path)
    }

    /**
     * Stops packet flow but keeps the tunnel descriptor open. On coreWorker it stops the old
     * engine. With no path, it clears the protector; otherwise it installs one for the path and
     * posts back to build the tunnel if needed and launch the engine.
     */
    private fun restartOnPath(path: PhysicalPath?) {
        if (closing) return
        val active = request ?: return
        val generation = gate.advance()
        // Checked again after advance because onRevoke or onDestroy can set closing from the main
        // thread in between.
        if (closing) return
        val previousCore = detachPackets(closeTunnel = false)
        state.phase = "connecting"
        state.ready = false
        state.actualId = null
        state.actualLabel = null
        state.verifiedAt = null
        publish()
        val networkGeneration = if (path == null) PhysicalNetworks.nextGeneration() else null
        // Keeps the established tunnel but declares no underlying network while no physical path
        // exists.
        if (path == null && tunnel != null) {
            runCatching { setUnderlyingNetworks(emptyArray()) }
        }
        coreWorker.execute {
            previousCore?.let { runCatching { engine.stop(it) } }
            // Checked after the old engine has stopped, so a restart superseded meanwhile goes no
            // further.
            if (!gate.current(generation)) return@execute
            try {
                if (path == null) {
                    engine.protector(null, networkGeneration!!)
                } else {
                    // An identity check: if a newer path has been reported, its own pathChanged
                    // call does the work.
                    if (networks.current.get() !== path) return@execute
                    engine.protector(networks.protector(), path.generation)
                    worker.post {
                        if (!gate.current(generation) || request !== active) return@post
                        try {
                            // An existing tunnel is reused, so only the first path of a session
                            // builds one. The default IPv4 and IPv6 routes send all traffic in,
                            // and DNS points inside the tunnel subnet. establish returns null when
                            // the app is not prepared, which is reported as permission denied.
                            val tun = tunnel ?: Builder()
                                .setSession("NewBeeVpn")
                                .setMtu(1_400)
                                .addAddress("172.19.0.1", 30)
                                .addAddress("fdfe:dcba:9876::1", 126)
                                .addRoute("0.0.0.0", 0)
                                .addRoute("::", 0)
                                .addDnsServer("172.19.0.2")
                                .setUnderlyingNetworks(arrayOf(path.network))
                                .setBlocking(false)
                                .establish() ?: throw HostFailure("vpn_permission_denied")
                            tunnel = tun
                            // Applied again because a reused tunnel may have been built for an
                            // earlier network.
                            if (!setUnderlyingNetworks(arrayOf(path.network))) {
                                throw HostFailure("network_settings_failed")
                            }
                            launchCore(active, tun, path, generation)
                        } catch (failure: HostFailure) {
                            recoverOrFail(path, generation, failure.code)
                        } catch (_: Exception) {
                            recoverOrFail(path, generation, "network_settings_failed")
                        }
                    }
                }
            } catch (failure: HostFailure) {
                worker.post { recoverOrFail(path, generation, failure.code) }
            } catch (_: Exception) {
                worker.post { recoverOrFail(path, generation, "engine_start_failed") }
            }
        }
    }

    private fun launchCore(
        active: EngineRequest,
        tun: ParcelFileDescriptor,
        path: PhysicalPath,
        generation: Long,
    ) {
        // The engine's output callback exists before the pump does. Packets arriving before set is
        // called throw packet_writer_unavailable back to the engine.
        val pumpRef = AtomicReference<PacketPump?>()
        coreWorker.execute {
            val started = try {
                if (!gate.current(generation)) return@execute
                engine.start(active.configJson) { packet ->
                    if (!gate.current(generation)) throw HostFailure("stale_packet_session")
                    val current = pumpRef.get() ?: throw HostFailure("packet_writer_unavailable")
                    current.output(packet)
                }
            } catch (failure: HostFailure) {
                worker.post { recoverOrFail(path, generation, failure.code) }
                return@execute
            } catch (_: Exception) {
                worker.post { recoverOrFail(path, generation, "engine_start_failed") }
                return@execute
            }
            // An engine that finished starting after the generation moved on is stopped right here
            // on coreWorker.
            if (!gate.current(generation)) {
                runCatching { engine.stop(started) }
                return@execute
            }
            worker.post {
                if (!gate.current(generation)) {
                    // The stop is handed to coreWorker so the worker thread never blocks on the
                    // engine.
                    coreWorker.execute { runCatching { engine.stop(started) } }
                    return@post
                }
                try {
                    coreId = started
                    state.sessionId = started
                    state.ready = true
                    val newPump = PacketPump(
                        input = tun,
                        gate = gate,
                        generation = generation,
                        submit = { packet -> engine.input(started, packet) },
                        fatal = { worker.post { if (gate.current(generation)) fail("network_settings_failed") } },
                    )
                    pumpRef.set(newPump)
                    pump = newPump
                    newPump.start()
                    publish()
                    scheduleTick(generation)
                    // The phase stays connecting until the probe in verify succeeds.
                    verify(active, started, path, generation)
                } catch (_: Exception) {
                    fail("network_settings_failed")
                }
            }
        }
    }

    private fun verify(
        active: EngineRequest,
        runtime: String,
        path: PhysicalPath,
        generation: Long,
    ) {
        try {
            probes.execute {
                try {
                    if (!gate.current(generation)) return@execute
                    engine.probe(runtime, active.outboundTag, active.probeUrl)
                    worker.post {
                        // A probe result counts only for the same generation and engine id, and
                        // only when no recovery retry is pending.
                        if (!gate.current(generation) || coreId != runtime || recovery != null) return@post
                        recoveryDelayMs = 1_000L
                        state.phase = "connected"
                        state.error = null
                        state.actualId = active.nodeId
                        state.actualLabel = active.nodeLabel
                        state.verifiedAt = utcTimestamp()
                        // Set only at the first verified connection and kept across restarts.
                        // recoverOrFail uses it to tell a session that has connected once from one
                        // that never has.
                        if (state.startedAt == null) state.startedAt = state.verifiedAt
                        publish()
                    }
                } catch (failure: HostFailure) {
                    worker.post { recoverOrFail(path, generation, failure.code) }
                } catch (_: Exception) {
                    worker.post { recoverOrFail(path, generation, "node_unreachable") }
                }
            }
        } catch (_: RejectedExecutionException) {
            recoverOrFail(path, generation, "operation_in_progress")
        }
    }

    /**
     * Example: after a verified connection on a path, node_unreachable schedules a retry after 1s,
     * and a later failure after 2s; before any verified connection, the same error fails the
     * session. With no path after a connection, every error except engine_unavailable is ignored
     * until a path returns.
     */
    private fun recoverOrFail(path: PhysicalPath?, generation: Long, error: String) {
        if (!gate.current(generation) || closing || request == null) return
        // Errors for a path that is no longer current are dropped, because the newer path's
        // restart is in charge.
        if (networks.current.get() !== path) return
        if (path == null && state.startedAt != null && error != "engine_unavailable") return
        val recoverable = path != null && state.startedAt != null && error in setOf(
            "network_settings_failed",
            "engine_start_failed",
            "node_unreachable",
            "operation_in_progress",
        )
        if (!recoverable) {
            fail(error)
            return
        }
        // Only one retry is pending at a time. A second failure while one is queued neither
        // reschedules it nor doubles the delay.
        if (recovery != null) return
        state.phase = "connecting"
        state.ready = false
        state.actualId = null
        state.actualLabel = null
        state.verifiedAt = null
        publish()
        val attempt = Runnable {
            recovery = null
            if (!gate.current(generation) || closing) return@Runnable
            // The retry runs only if neither the session nor the path changed while it waited.
            if (networks.current.get() === path) restartOnPath(path)
        }
        recovery = attempt
        worker.postDelayed(attempt, recoveryDelayMs)
        recoveryDelayMs = (recoveryDelayMs * 2).coerceAtMost(16_000L)
    }

    private fun cancelRecovery() {
        recovery?.let(worker::removeCallbacks)
        recovery = null
        recoveryDelayMs = 1_000L
    }

    /**
     * Every second, reads the engine counters, adds the carried totals, and clears the actual node
     * when the engine's outbound differs from the request's tag. It reschedules only after a
     * successful read; a read failure fails the session.
     */
    private fun scheduleTick(generation: Long) {
        val job = object : Runnable {
            override fun run() {
                if (!gate.current(generation)) return
                val id = coreId ?: return
                try {
                    val snapshot = engine.snapshot(id)
                    state.upload = sum(cumulativeUp, snapshot.upload)
                    state.download = sum(cumulativeDown, snapshot.download)
                    if (snapshot.actualOutbound != request?.outboundTag) {
                        state.actualId = null
                        state.actualLabel = null
                    }
                    publish()
                } catch (_: Exception) {
                    fail("engine_start_failed")
                    return
                }
                worker.postDelayed(this, 1_000)
            }
        }
        tick = job
        worker.postDelayed(job, 1_000)
    }

    /**
     * Returns the engine id and clears coreId; the caller must stop that engine on coreWorker. The
     * shown totals become the carry. Example: 500 bytes up, then a restart, then a snapshot of 200
     * shows 700.
     */
    private fun detachPackets(closeTunnel: Boolean = true): String? {
        tick?.let(worker::removeCallbacks)
        tick = null
        cumulativeUp = state.upload ?: cumulativeUp
        cumulativeDown = state.download ?: cumulativeDown
        pump?.close()
        pump = null
        if (closeTunnel) {
            runCatching { tunnel?.close() }
            tunnel = null
        }
        return coreId.also { coreId = null }
    }

    private fun stop(expectedOwner: String?, message: Message?) {
        // The owner is checked only when one is given and a request is active. An idle stop still
        // goes through finish and replies.
        if (expectedOwner != null && request != null && state.ownerKey != expectedOwner) {
            throw HostFailure("connection_owner_mismatch")
        }
        val reply = message?.reply()
        finish("disconnected", null) { reply?.let(::respond) }
    }

    private fun fail(error: String) {
        finish("failed", HostProtocol.safeCode(error)) {}
    }

    /**
     * Synchronously advances the generation, stops network watching, drops the packet path and
     * tunnel, and publishes disconnecting. On coreWorker it then stops the engine and clears the
     * protector. Back on the worker, the final phase is applied only if no newer session has
     * started; completion always runs, so the caller still gets a reply.
     */
    private fun finish(phase: String, error: String?, completion: () -> Unit) {
        val generation = gate.advance()
        cancelRecovery()
        networks.stop()
        val networkGeneration = PhysicalNetworks.nextGeneration()
        val core = detachPackets()
        request = null
        activeCommand = null
        state.phase = "disconnecting"
        state.ready = false
        state.actualId = null
        state.actualLabel = null
        state.verifiedAt = null
        publish()
        coreWorker.execute {
            core?.let { runCatching { engine.stop(it) } }
            runCatching { engine.protector(null, networkGeneration) }
            worker.post {
                if (gate.current(generation)) {
                    state.resetConnection()
                    state.phase = phase
                    state.error = error
                    publish()
                    removeForeground()
                }
                completion()
            }
        }
    }

    private fun clearOwner(owner: String, message: Message) {
        // Refused while this owner's session is active or in a transitional phase.
        if (state.ownerKey == owner && (request != null || state.phase !in setOf("disconnected", "failed"))) {
            throw HostFailure("operation_in_progress")
        }
        commands.clearOwner(owner)
        // The persisted state is deleted only when no request is active and the given owner is the
        // current one.
        if (request == null && state.ownerKey == owner) {
            state = EngineState()
            files.delete("engine-state")
            publish()
        }
        respond(message)
    }

    private fun publish() {
        val payload = JSONObject(state.map()).toString()
        // A failed write is ignored, so the events still go out.
        runCatching { files.write("engine-state", payload, 32_768) }
        // Iterates over a copy because event removes listeners whose send fails.
        listeners.values.toList().forEach { event(it, payload) }
        if (foreground) {
            runCatching { getSystemService(NotificationManager::class.java).notify(NOTIFICATION, notification()) }
        }
    }

    private fun Message.reply() = Reply(replyTo, data.getLong("request"))

    private fun respond(message: Message, json: String? = null, error: String? = null) =
        respond(message.reply(), json, error)

    private fun respond(reply: Reply, json: String? = null, error: String? = null) {
        val recipient = reply.recipient ?: return
        // Code 100 marks a reply. A failed send also removes the recipient from listeners, if it
        // is there.
        Message.obtain(null, 100).apply {
            data = Bundle().apply {
                putLong("request", reply.requestId)
                json?.let { putString("json", it) }
                error?.let { putString("error", HostProtocol.safeCode(it)) }
            }
            try {
                recipient.send(this)
            } catch (_: Exception) {
                listeners.remove(recipient.binder)
            }
        }
    }

    private fun event(recipient: Messenger, payload: String = JSONObject(state.map()).toString()) {
        try {
            // Code 101 marks a state event; the default payload is the current state.
            recipient.send(Message.obtain(null, 101).apply {
                data = Bundle().apply { putString("json", payload) }
            })
        } catch (_: Exception) {
            listeners.remove(recipient.binder)
        }
    }

    /**
     * Does nothing when already in the foreground. On API 34 and up, startForeground must be given
     * a service type. Exceptions propagate to the caller.
     */
    private fun ensureForeground() {
        if (foreground) return
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "NewBeeVpn 连接", NotificationManager.IMPORTANCE_LOW),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
            )
        } else {
            startForeground(NOTIFICATION, notification())
        }
        foreground = true
    }

    /**
     * Immutable PendingIntents with request codes 0 and 1 stay distinct. The stop action comes
     * back through onStartCommand as STOP. Every phase not listed, including connecting, shows the
     * verifying label.
     */
    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent().setClassName(packageName, "co.renriro.newbee.MainActivity").addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent("co.renriro.newbee.STOP").setClassName(packageName, "co.renriro.newbee.NewBeeVpnService"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val label = when (state.phase) {
            "connected" -> "已连接"
            "disconnecting" -> "正在断开"
            "failed" -> "连接未完成"
            else -> "正在验证连接"
        }
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        })
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle("NewBeeVpn")
            .setContentText(label)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "断开连接", stop).build())
            .build()
    }

    private fun removeForeground() {
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
        }
        // Called even when the service was not in the foreground.
        stopSelf()
    }

    override fun onRevoke() {
        // The system revoked the VPN. closing is never cleared afterwards, so this instance
        // refuses any further start, and the gate moves at once so in-flight callbacks drop before
        // finish runs.
        closing = true
        gate.advance()
        worker.post { finish("disconnected", "vpn_permission_denied") {} }
    }

    override fun onDestroy() {
        closing = true
        gate.advance()
        // Teardown runs on the worker. coreWorker then stops the engines, shuts both executors,
        // and quits the handler thread last; quitSafely still runs messages already posted.
        worker.post {
            cancelRecovery()
            networks.stop()
            val core = detachPackets()
            val networkGeneration = PhysicalNetworks.nextGeneration()
            coreWorker.execute {
                core?.let { runCatching { engine.stop(it) } }
                engine.stopAll()
                runCatching { engine.protector(null, networkGeneration) }
                coreWorker.shutdown()
                probes.shutdown()
                thread.quitSafely()
            }
            // Listeners are cleared before the final publish, so no events go out, but the reset
            // state is still written to the file.
            listeners.clear()
            state.resetConnection()
            publish()
        }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "newbee-vpn-connection"
        private const val NOTIFICATION = 9_101

        /**
         * One daemon thread with a bounded queue of four; the rejection policy is chosen by
         * backpressure.
         */
        private fun executor(name: String, backpressure: Boolean) = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(4),
            ThreadFactory { Thread(it, name).apply { isDaemon = true } },
            if (backpressure) ThreadPoolExecutor.CallerRunsPolicy() else ThreadPoolExecutor.AbortPolicy(),
        )

        /**
         * Saturates instead of wrapping: Long.MAX_VALUE - 10 plus 20 gives Long.MAX_VALUE.
         */
        private fun sum(first: Long, second: Long): Long =
            if (Long.MAX_VALUE - first < second) Long.MAX_VALUE else first + second
    }
}
