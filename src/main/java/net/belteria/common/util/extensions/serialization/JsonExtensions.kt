/*
 * Turns arbitrary Kotlin values into kotlinx.serialization JSON trees, recursing through nested
 * maps, iterables and arrays, and can encode a map straight to a JSON string.
 */
package net.belteria.common.util.extensions.serialization

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Map<*, *>.toJsonString() = Json.encodeToString(this.toJsonObject())

/**
 * Keys are converted with toString(), so two keys with the same text collapse into one entry;
 * mapKeys keeps the later one.
 */
fun Map<*, *>.toJsonObject() = JsonObject(this.mapKeys { it.key.toString() }.mapValues { it.value.toJsonElement() })

/**
 * Any type not matched falls back to its toString() as a JSON string; for example, the Char 'a'
 * becomes "a".
 */
fun Any?.toJsonElement(): JsonElement = when {
    this == null -> JsonNull
    this is Number -> JsonPrimitive(this)
    this is String -> JsonPrimitive(this)
    this is Boolean -> JsonPrimitive(this)
    this is Map<*, *> -> this.toJsonObject()
    this is Iterable<*> -> JsonArray(this.map { it.toJsonElement() })
    this is Array<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}
