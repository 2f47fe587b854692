/*
 * Flattens a JsonObject into a string map of its primitive entries' content, dropping nested
 * objects and arrays.
 */
package net.belteria.ticketing.extension

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.toStringMap() : Map<String, String> {
    return this.mapNotNull {
        (it.value as? JsonPrimitive)?.let { key -> it.key to key.content }
    }.toMap()
}
