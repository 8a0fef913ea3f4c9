/*
 * Pairs an Android network with a generation number; data-class equality compares both.
 */
package co.renriro.newbee

import android.net.Network

internal data class PhysicalPath(val network: Network, val generation: Long)
