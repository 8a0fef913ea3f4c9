/*
 * Holds the mutable status of one engine connection and reports it as a key-value map. map()
 * renames the fields to external keys and adds a schema version and a fresh updatedAt stamp on
 * each call. resetConnection returns the state to disconnected and keeps the session and node
 * choice.
 */
package co.renriro.newbee

class EngineState {
    var phase = "disconnected"
    var ready = false
    var sessionId: String? = null
    var ownerKey: String? = null
    var selectedId: String? = null
    var selectedLabel: String? = null
    var actualId: String? = null
    var actualLabel: String? = null
    var origin: EngineOrigin? = null
    var startedAt: String? = null
    var verifiedAt: String? = null
    var upload: Long? = null
    var download: Long? = null
    var error: String? = null

    /**
     * updatedAt is the time of this call, not of the last change.
     */
    fun map(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "schemaVersion" to 1,
        "phase" to phase,
        "engineReady" to ready,
        "sessionId" to sessionId,
        "ownerKey" to ownerKey,
        "selectedNodeId" to selectedId,
        "selectedNodeLabel" to selectedLabel,
        "actualNodeId" to actualId,
        "actualNodeLabel" to actualLabel,
        "origin" to origin?.map(),
        "startedAt" to startedAt,
        "lastVerifiedAt" to verifiedAt,
        "uploadBytes" to upload,
        "downloadBytes" to download,
        "updatedAt" to utcTimestamp(),
        "errorCode" to error
    )

    /**
     * sessionId, ownerKey, the selected node, origin and startedAt are left untouched.
     */
    fun resetConnection() {
        phase = "disconnected"
        ready = false
        actualId = null
        actualLabel = null
        verifiedAt = null
        upload = null
        download = null
        error = null
    }
}
