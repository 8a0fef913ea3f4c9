/*
 * Admits at most one start flow at a time, issuing tokens with rising generation numbers. begin
 * returns null while a flow is active; finish or cancel clears it, and cancel with an owner clears
 * only that owner's flow.
 */
package co.renriro.newbee

internal class StartFlowGate {
    private var active: StartFlowToken? = null
    private var generation = 0L

    @Synchronized
    fun begin(owner: String?): StartFlowToken? {
        if (active != null) return null
        val token = StartFlowToken(++generation, owner)
        active = token
        return token
    }

    @Synchronized fun current(token: StartFlowToken) = active == token

    @Synchronized
    fun finish(token: StartFlowToken): Boolean {
        // Tokens compare by data-class equality, so any token with the same generation and owner
        // matches.
        if (active != token) return false
        active = null
        return true
    }

    @Synchronized
    fun cancel(owner: String? = null): StartFlowToken? {
        val token = active ?: return null
        if (owner != null && token.owner != owner) return null
        generation += 1
        active = null
        return token
    }
}
