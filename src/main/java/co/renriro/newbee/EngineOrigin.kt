/*
 * Holds a named geographic point and converts it to a plain string-keyed map.
 */
package co.renriro.newbee

data class EngineOrigin(
    val displayName: String,
    val latitude: Double,
    val longitude: Double
) {
    fun map(): Map<String, Any> = mapOf(
        "displayName" to displayName,
        "latitude" to latitude,
        "longitude" to longitude
    )
}
