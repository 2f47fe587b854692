/*
 * Converts a flat string-to-string map to and from a JSON object for kotlinx.serialization. Both
 * methods cast to the JSON encoder or decoder, so they work only with the Json format. Decoding
 * keeps the text content of primitive values, drops nested objects and arrays, and preserves key
 * order through LinkedHashMap.
 */
package net.belteria.ticketing.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object StringMapSerializer : KSerializer<Map<String, String>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Properties")

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): Map<String, String> {
        val map =
            (decoder as JsonDecoder).decodeJsonElement().jsonObject // Map key is always type String per JSON
        // A number or boolean becomes its text, so {"a": 1} gives "a" to "1". A JSON null is
        // itself a primitive and arrives as the text "null".
        return LinkedHashMap<String, String>().apply { map.forEach { (key, value) -> (value as? JsonPrimitive)?.let { set(key, it.content) } } }
    }

    override fun serialize(encoder: Encoder, value: Map<String, String>) {
        (encoder as JsonEncoder).encodeJsonElement(value.mapValues { JsonPrimitive(it.value) }
            .let(::JsonObject))
    }
}
