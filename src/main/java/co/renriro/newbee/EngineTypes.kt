/*
 * Provides shared helpers for UTC timestamps and for converting JSON objects to plain maps.
 */
package co.renriro.newbee

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

fun utcTimestamp(): String = SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss'Z'",
    Locale.US
).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/**
 * JSONObject.NULL becomes null and nested objects convert recursively, while arrays pass through
 * unchanged.
 */
fun JSONObject.flutterMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key ->
        when (val item = get(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.flutterMap()
            else -> item
        }
    }
