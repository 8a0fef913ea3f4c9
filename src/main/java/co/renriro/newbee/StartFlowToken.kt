/*
 * Identifies one start flow; equality compares generation and owner together.
 */
package co.renriro.newbee

internal data class StartFlowToken(val generation: Long, val owner: String?)
