/*
 * Connects the Flutter engine, event and secure-storage channels to the app's VPN service through
 * a bound Messenger, matching each reply to its waiting Dart result by a numeric request id kept
 * in pending. A start runs as a chain of steps: arguments are checked and a StartFlowGate token is
 * taken, the request is parsed on the worker, the notification permission and VPN consent are
 * asked for, a command is written on the worker, and the service is then started and sent message
 * 1. Each step posts back to the main looper and re-checks that its attempt is still current, so a
 * cancel, a timeout or a disconnect can end the flow at any point. Service replies, timeouts and
 * worker results are handled on the main looper. The owning activity must forward permission and
 * activity results to onPermissionsResult and onActivityResult, and must call close when it is
 * done.
 */
package co.renriro.newbee

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Acts as the service connection and as the method and stream handler itself, so one instance
 * registers on all three channels and starts binding during construction.
 */
internal class EngineHostBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : ServiceConnection, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Runs every timeout and receives results posted back from the worker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs parsing, command writes and deletes, and the debug file read in order,
     * keeping them off the main thread; close shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "newbee-host-files")
    }
    private val methods = MethodChannel(messenger, "newbee/engine")
    private val events = EventChannel(messenger, "newbee/engine/events")
    private val storage = MethodChannel(
        messenger,
        "newbee/account_secure_storage",
    )
    private val secureStore = AccountSecureStore(activity.applicationContext)
    private val commands = CommandStore(activity.applicationContext)
    /**
     * Whichever of reply, timeout, disconnect, close or start cancellation removes an entry first
     * takes ownership of it; any later path finds the entry gone and does nothing.
     */
    private val pending = LinkedHashMap<Long, Pending>()
    private val startFlows = StartFlowGate()
    /**
     * Maps an outstanding Android request code to its start token and to a flag: true for the
     * notification permission request, false for the VPN consent activity.
     */
    private val permissionRequests =
        LinkedHashMap<Int, Pair<StartFlowToken, Boolean>>()
    /**
     * Incremented before use, so the first code handed out is 19969.
     */
    private var permissionSequence = 19_968
    private val replies = Messenger(
        Handler(
            Looper.getMainLooper(),
            Handler.Callback { message ->
                // Only accept replies coming from this app's own process uid.
                if (message.sendingUid != Process.myUid()) return@Callback true
                // Code 101 is an event pushed by the service; payloads that cannot be decoded are
                // dropped instead of being forwarded.
                if (message.what == 101) {
                    decode(message.data.getString("json"))?.let {
                        eventSink?.success(it)
                    }
                } else if (message.what == 100) {
                    // Code 100 answers a request by its "request" id; an unknown or
                    // already-answered id is ignored.
                    val item = pending.remove(message.data.getLong("request")) ?: return@Callback true
                    main.removeCallbacks(item.timeout)
                    // An "error" string takes precedence over json, and its code passes through
                    // safeCode before it reaches Dart.
                    message.data.getString("error")?.let {
                        item.result.error(
                            safeCode(it),
                            "VPN operation could not be completed.",
                            null,
                        )
                    } ?: item.result.success(
                        message.data.getString("json")?.let(::decode),
                    )
                }
                // Every message counts as handled, including those that were ignored.
                true
            },
        )
    )

    /**
     * Tracks whether bindService succeeded, so that unbindService is only called when a binding
     * exists.
     */
    private var bound = false
    /**
     * Once set, this is final: no bind, rpc or method call proceeds after it.
     */
    private var closed = false
    private var service: Messenger? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Pre-incremented by rpc, so the first request id is 1.
     */
    private var sequence = 0L
    /**
     * Holds the parsed request between parsing and the service launch; it is cleared on handoff or
     * when the attempt ends.
     */
    private var consent: Consent? = null
    private var startAttempt: StartAttempt? = null
    /**
     * The notification permission is asked at most once per bridge, whatever the user answers.
     */
    private var notificationAsked = false

    init {
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
        storage.setMethodCallHandler(secureStore::handle)
        // Requests made before the connection comes up wait in pending and are sent from
        // onServiceConnected.
        bind()
    }

    /**
     * The explicit class name means these actions reach only the app's own service.
     */
    private fun intent(action: String): Intent {
        return Intent(action)
            .setClassName(activity, "co.renriro.newbee.NewBeeVpnService")
    }

    private fun bind() {
        // A bind that fails or throws leaves bound false, so the next rpc or onListen tries again.
        if (bound || closed) return
        try {
            bound = activity.bindService(
                intent("co.renriro.newbee.ENGINE_CONTROL"),
                this,
                Context.BIND_AUTO_CREATE,
            )
        } catch (_: Exception) {
            bound = false
        }
    }

    override fun onServiceConnected(name: ComponentName?, value: IBinder?) {
        if (closed || value == null) return
        service = Messenger(value)
        // Requests queued while disconnected are sent again now.
        pending.values.toList().forEach { send(it.message) }
        // Subscription messages are dropped while service is null, so the stream is subscribed
        // again here.
        if (eventSink != null) subscription(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        // Pending requests are failed rather than kept, so a later reconnect does not resend them;
        // a start's written command is deleted, as on a timeout.
        val failed = pending.values.toList()
        pending.clear()
        failed.forEach {
            main.removeCallbacks(it.timeout)
            it.command?.let(::cleanupCommand)
            it.result.error("status_unavailable", "VPN service is unavailable.", null)
        }
        // The sink is kept, so a later reconnect subscribes it again.
        eventSink?.error("status_unavailable", "VPN service is unavailable.", null)
    }

    /**
     * Fails all work, drops the dead binding and rebinds after 500 ms unless the bridge is closed.
     */
    override fun onBindingDied(name: ComponentName?) {
        onServiceDisconnected(name)
        if (bound) {
            try {
                activity.unbindService(this)
            } catch (_: Exception) {}
        }
        bound = false
        if (!closed) main.postDelayed(::bind, 500)
    }

    override fun onNullBinding(name: ComponentName?) {
        onBindingDied(name)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (closed) {
            result.error("status_unavailable", "VPN service is unavailable.", null)
            return
        }
        when (call.method) {
            "start" -> {
                // ownerKey must be absent or valid; a start without an owner is allowed only when
                // diagnostics() is true.
                val data = call.arguments as? Map<String, Any?>
                if (data == null) {
                    result.error("invalid_arguments", "Invalid VPN request.", null)
                    return
                }
                val owner = data["ownerKey"] as? String
                // A non-string ownerKey gives owner null while the raw value is non-null, so it is
                // rejected here rather than treated as absent.
                if (
                    data["ownerKey"] != null &&
                    (owner == null || !HostProtocol.validOwner(owner))
                ) {
                    result.error("invalid_arguments", "Invalid connection ownership.", null)
                    return
                }
                if (owner == null && !diagnostics()) {
                    result.error("invalid_arguments", "Invalid connection ownership.", null)
                    return
                }
                // begin returns null while another flow holds the gate.
                val token = startFlows.begin(owner)
                if (token == null) {
                    result.error("operation_in_progress", "A VPN operation is in progress.", null)
                    return
                }
                // The expected token limits this timeout to its own attempt, so a newer start is
                // left alone.
                val expiry = Runnable { cancelStart("operation_timeout", expected = token) }
                // The deadline covers the dialogs and the service confirmation: starting at
                // elapsed 1000 ms gives a deadline of 26000.
                val attempt = StartAttempt(
                    token,
                    result,
                    SystemClock.elapsedRealtime() + 25_000L,
                    expiry,
                )
                startAttempt = attempt
                main.postDelayed(expiry, 25_000L)
                // The parse result is posted back and thrown away if the attempt is no longer
                // current, for example after a stop or an expiry.
                worker.execute {
                    try {
                        val request = EngineRequest.parse(JSONObject(data), diagnostics())
                        main.post {
                            if (current(attempt)) requestConsent(request, attempt)
                        }
                    } catch (error: Exception) {
                        // A HostFailure keeps its own code; any other parse error becomes
                        // config_invalid.
                        val code = (error as? HostFailure)?.code ?: "config_invalid"
                        main.post { completeStart(attempt, code) }
                    }
                }
            }
            "snapshot" -> rpc(3, result = result, timeoutMs = 7_000L)
            "loadDebugConfiguration" -> loadDebug(result)
            "stop", "clearOwner" -> {
                // Applies the same owner check as start; clearOwner also requires an owner, while
                // stop may send none.
                val data = call.arguments as? Map<String, Any?>
                val owner = data?.get("ownerKey") as? String
                if (
                    data?.get("ownerKey") != null &&
                    (owner == null || !HostProtocol.validOwner(owner))
                ) {
                    result.error("invalid_arguments", "Invalid connection ownership.", null)
                    return
                }
                if (call.method == "clearOwner" && owner == null) {
                    result.error("invalid_arguments", "Invalid connection ownership.", null)
                    return
                }
                // A start in progress is cancelled first, then the service receives 2 for stop or
                // 6 for clearOwner.
                cancelStart("operation_cancelled", owner)
                rpc(
                    if (call.method == "stop") 2 else 6,
                    owner = owner,
                    result = result,
                )
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The deadline is checked directly, so a late attempt is rejected even before its expiry
     * Runnable has run.
     */
    private fun current(attempt: StartAttempt): Boolean {
        return !closed &&
            startAttempt === attempt &&
            startFlows.current(attempt.token) &&
            SystemClock.elapsedRealtime() < attempt.deadline
    }

    // Request codes cycle through 19968..32767, skipping ones still awaiting a result.
    private fun permissionCode(
        token: StartFlowToken,
        notification: Boolean,
    ): Int {
        // When the value reaches 32767 it wraps to 19968; if 19968 is still outstanding, the loop
        // moves on to 19969.
        do {
            permissionSequence = if (permissionSequence >= Short.MAX_VALUE.toInt()) {
                19_968
            } else permissionSequence + 1
        } while (permissionRequests.containsKey(permissionSequence))
        permissionRequests[permissionSequence] = token to notification
        return permissionSequence
    }

    /**
     * On Android 13 and later, the notification permission is asked first, once; the flow then
     * waits for onPermissionsResult before asking for VPN consent.
     */
    private fun requestConsent(request: EngineRequest, attempt: StartAttempt) {
        if (!current(attempt)) return
        consent = Consent(request, attempt)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationAsked &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationAsked = true
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                permissionCode(attempt.token, true),
            )
            return
        }
        prepareVpn()
    }

    /**
     * Returns true when the code belongs to this bridge; the flow goes on to VPN consent whether
     * or not the notification permission was granted, and codes for the consent activity are left
     * for onActivityResult.
     */
    fun onPermissionsResult(code: Int): Boolean {
        val request = permissionRequests[code] ?: return false
        if (!request.second) return false
        permissionRequests.remove(code)
        if (startFlows.current(request.first) && consent?.attempt?.token == request.first) {
            prepareVpn()
        }
        return true
    }

    private fun prepareVpn() {
        val active = consent ?: return
        if (!current(active.attempt)) return
        try {
            // prepare returns an Intent when the user must consent and null when consent already
            // exists, in which case the start begins at once.
            VpnService.prepare(activity)?.let {
                activity.startActivityForResult(
                    it,
                    permissionCode(active.attempt.token, false),
                )
            } ?: beginStart()
        } catch (_: Exception) {
            cancelStart("vpn_permission_denied", expected = active.attempt.token)
        }
    }

    /**
     * A stale code is still removed and claimed, but it only acts when its token and consent are
     * still current; anything other than RESULT_OK counts as a denial.
     */
    fun onActivityResult(code: Int, result: Int): Boolean {
        val request = permissionRequests[code] ?: return false
        if (request.second) return false
        permissionRequests.remove(code)
        if (startFlows.current(request.first) && consent?.attempt?.token == request.first) {
            if (result == Activity.RESULT_OK) beginStart()
            else cancelStart("vpn_permission_denied", expected = request.first)
        }
        return true
    }

    private fun beginStart() {
        val active = consent ?: return
        val attempt = active.attempt
        // An attempt that is no longer current is cancelled with operation_timeout, so its Dart
        // result is still answered.
        if (!current(attempt)) {
            cancelStart("operation_timeout", expected = attempt.token)
            return
        }
        worker.execute {
            var stored = ""
            try {
                // create returns the command identifier that is sent to the service and deleted
                // later; if the flow ended or the deadline passed during the write, the file is
                // deleted and the path that ended the flow answers.
                stored = commands.create(active.request)
                if (
                    !startFlows.current(attempt.token) ||
                    SystemClock.elapsedRealtime() >= attempt.deadline
                ) {
                    try {
                        commands.delete(stored)
                    } catch (_: Exception) {}
                    return@execute
                }
                main.post {
                    // The checks are repeated on the main thread; this path cancels only when
                    // consent is still its own, because otherwise another path has already taken
                    // over the attempt.
                    if (consent !== active || !current(attempt)) {
                        cleanupCommand(stored)
                        if (consent === active) {
                            cancelStart("operation_timeout", expected = attempt.token)
                        }
                        return@post
                    }
                    consent = null
                    // From here on, cancelStart and the timeouts delete this command and tell the
                    // service to abandon it.
                    attempt.command = stored
                    try {
                        // Android 8.0 and later need startForegroundService to start the service
                        // as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent("co.renriro.newbee.ACTIVATE"))
                        } else {
                            activity.startService(intent("co.renriro.newbee.ACTIVATE"))
                        }
                        // Sends the rpc outcome to completeStart, which ignores it if the token
                        // has already finished or been cancelled.
                        val response = object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                completeStart(attempt, error = null)
                            }

                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?,
                            ) {
                                completeStart(attempt, errorCode)
                            }

                            override fun notImplemented() {
                                completeStart(attempt, "engine_unavailable")
                            }
                        }
                        // The rpc timeout is the time left before the deadline: with a deadline of
                        // 26000 and now at 20000 it is 6000 ms, and at or after the deadline it is
                        // 1 ms; rpcId lets cancelStart drop the entry.
                        attempt.rpcId = rpc(
                            1,
                            owner = active.request.ownerKey,
                            command = stored,
                            result = response,
                            timeoutMs = (attempt.deadline -
                                SystemClock.elapsedRealtime()).coerceAtLeast(1L),
                        )
                    } catch (_: Exception) {
                        cleanupCommand(stored)
                        completeStart(attempt, "network_settings_failed")
                    }
                }
            } catch (_: Exception) {
                // Failing to write the command ends the start with vpn_configuration_failed.
                main.post { completeStart(attempt, "vpn_configuration_failed") }
            }
        }
    }

    /**
     * After close the bridge's worker is shut down, so the shared cleanupWorker does the delete;
     * delete errors are ignored.
     */
    private fun cleanupCommand(command: String) {
        (if (worker.isShutdown) cleanupWorker else worker).execute {
            try {
                commands.delete(command)
            } catch (_: Exception) {}
        }
    }

    internal fun completeStart(attempt: StartAttempt, error: String?) {
        // finish returns false when the gate has already ended this token, which stops a second
        // answer after a cancel.
        if (!startFlows.finish(attempt.token)) return
        if (startAttempt === attempt) startAttempt = null
        if (consent?.attempt === attempt) consent = null
        main.removeCallbacks(attempt.expiry)
        error?.let {
            attempt.result.error(safeCode(it), "VPN operation was not completed.", null)
        } ?: attempt.result.success(null)
    }

    /**
     * Message 7 tells the service to abandon a command; it carries no request id or replyTo, and
     * nothing is sent without a connection.
     */
    private fun cancellation(command: String, owner: String?) {
        send(
            Message.obtain(null, 7).apply {
                data = Bundle().apply {
                    putString("command", command)
                    owner?.let { putString("ownerKey", it) }
                }
            },
        )
    }

    /**
     * A start is cancelled only when the gate's cancel(owner) returns the current attempt's token,
     * and, if expected is given, only when the tokens match; close passes cancelAccepted false, so
     * no message 7 is sent.
     */
    private fun cancelStart(
        error: String,
        owner: String? = null,
        expected: StartFlowToken? = null,
        cancelAccepted: Boolean = true,
    ) {
        val attempt = startAttempt ?: return
        if (expected != null && attempt.token != expected) return
        if (startFlows.cancel(owner) != attempt.token) return
        startAttempt = null
        if (consent?.attempt === attempt) consent = null
        main.removeCallbacks(attempt.expiry)
        // The rpc entry is removed without being answered, because attempt.result is answered
        // below and the adapter would otherwise call completeStart.
        attempt.rpcId?.let { id ->
            pending.remove(id)?.let { main.removeCallbacks(it.timeout) }
        }
        attempt.command?.let { command ->
            cleanupCommand(command)
            if (cancelAccepted) cancellation(command, attempt.token.owner)
        }
        attempt.result.error(safeCode(error), "VPN operation was not completed.", null)
    }

    /**
     * Returns the request id, or null after close once the result has received an error; the entry
     * is stored before sending so a later connection can resend it.
     */
    private fun rpc(
        what: Int,
        owner: String? = null,
        command: String? = null,
        result: MethodChannel.Result,
        timeoutMs: Long = 25_000L,
    ): Long? {
        if (closed) {
            result.error("status_unavailable", "VPN service is unavailable.", null)
            return null
        }
        val id = ++sequence
        val message = Message.obtain(null, what)
        message.replyTo = replies
        message.data = Bundle().apply {
            putLong("request", id)
            owner?.let { putString("ownerKey", it) }
            command?.let { putString("command", it) }
        }
        // On a start's timeout, the written command is also deleted and the service is told to
        // cancel it.
        val timeout = Runnable {
            pending.remove(id)?.also { item ->
                item.command?.let {
                    cleanupCommand(it)
                    cancellation(it, item.owner)
                }
                item.result.error(
                    "operation_timeout",
                    "VPN operation has not been confirmed.",
                    null,
                )
            }
        }
        pending[id] = Pending(message, result, timeout, owner, command)
        main.postDelayed(timeout, timeoutMs)
        // Calling bind here restores a binding that died or never succeeded.
        bind()
        if (service != null) send(message)
        return id
    }

    /**
     * A failed send is handled as a disconnect, which fails every pending request.
     */
    private fun send(message: Message) {
        try {
            service?.send(message)
        } catch (_: Exception) {
            onServiceDisconnected(null)
        }
    }

    /**
     * 4 subscribes and 5 unsubscribes; replyTo routes the events into replies.
     */
    private fun subscription(subscribe: Boolean) {
        send(
            Message.obtain(
                null,
                if (subscribe) 4 else 5,
            ).apply { replyTo = replies },
        )
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
        bind()
        subscription(true)
    }

    override fun onCancel(arguments: Any?) {
        subscription(false)
        eventSink = null
    }

    /**
     * Payloads over 32768 characters, and invalid JSON, give null.
     */
    private fun decode(value: String?): Map<String, Any?>? {
        return try {
            if (value == null || value.length > 32_768) null
            else JSONObject(value).flutterMap()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads newbee-probe.json (at most 4194304 bytes), renames configuration to configJson, builds
     * a missing displayName from country and city with defaults, validates the result through
     * EngineRequest.parse and returns its normalized JSON; any failure gives one error code.
     */
    private fun loadDebug(result: MethodChannel.Result) {
        if (!diagnostics()) {
            result.notImplemented()
            return
        }
        worker.execute {
            try {
                val file = File(activity.filesDir, "newbee-probe.json")
                if (!file.isFile || file.length() > 4_194_304L) {
                    throw HostFailure("config_invalid")
                }
                val data = JSONObject(file.readText())
                data.put("configJson", data.getString("configuration"))
                data.remove("configuration")
                val origin = data.optJSONObject("origin")
                if (origin != null && !origin.has("displayName")) {
                    origin.put(
                        "displayName",
                        "${origin.optString("country", "中国")}·${origin.optString("city", "北京")}",
                    )
                }
                val request = EngineRequest.parse(data, true)
                main.post { result.success(request.json().flutterMap()) }
            } catch (_: Exception) {
                main.post {
                    result.error(
                        "debug_configuration_unavailable",
                        "No local diagnostic configuration is available.",
                        null,
                    )
                }
            }
        }
    }

    fun close() {
        if (closed) return
        // Unsubscribing and cancelling happen while the messenger and the worker still work; the
        // worker shuts down last, so later deletions go through cleanupWorker.
        subscription(false)
        cancelStart("operation_cancelled", cancelAccepted = false)
        closed = true
        permissionRequests.clear()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        storage.setMethodCallHandler(null)
        // Each waiting request is answered with an error, and any command it had written is
        // deleted.
        val failed = pending.values.toList()
        pending.clear()
        failed.forEach {
            main.removeCallbacks(it.timeout)
            it.command?.let(::cleanupCommand)
            it.result.error("status_unavailable", "App view was closed.", null)
        }
        if (bound) {
            try { activity.unbindService(this) } catch (_: Exception) {}
        }
        bound = false
        service = null
        eventSink = null
        worker.shutdown()
    }

    /**
     * The original Message is kept so it can be resent on reconnect; owner and command let the
     * timeout delete the command and cancel it.
     */
    private data class Pending(
        val message: Message,
        val result: MethodChannel.Result,
        val timeout: Runnable,
        val owner: String?,
        val command: String?,
    )

    /**
     * rpcId and command are filled in once beginStart hands over; the code compares attempts by
     * identity, not by data-class equality.
     */
    internal data class StartAttempt(
        val token: StartFlowToken,
        val result: MethodChannel.Result,
        val deadline: Long,
        val expiry: Runnable,
        var rpcId: Long? = null,
        var command: String? = null,
    )

    private data class Consent(
        val request: EngineRequest,
        val attempt: StartAttempt,
    )

    companion object {
        // Used for command cleanup once the bridge's own worker has been shut down.
        private val cleanupWorker = Executors.newSingleThreadExecutor {
            Thread(it, "newbee-command-cleanup")
        }

        /**
         * Every error code goes through HostProtocol before it reaches Dart.
         */
        fun safeCode(code: String) = HostProtocol.safeCode(code)

        /**
         * Allows owner-less starts and loadDebug, and is passed to EngineRequest.parse.
         */
        fun diagnostics() = false
    }
}
