/*
 * Keeps a counter that advance bumps to invalidate older tokens; withCurrent runs its block only
 * while the token is still latest.
 */
package co.renriro.newbee

internal class SessionGeneration {
    private var generation = 0L

    @Synchronized fun advance() = ++generation

    @Synchronized fun current(token: Long) = token == generation

    @Synchronized
    fun <T> withCurrent(token: Long, block: () -> T): T {
        if (token != generation) throw HostFailure("operation_cancelled")
        return block()
    }
}
