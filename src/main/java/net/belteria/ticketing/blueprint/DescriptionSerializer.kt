/*
 * Converts a string map to and from JSON: writing emits an object of string values, while reading
 * accepts an object or a bare primitive, and turns anything else, such as an array, into an empty
 * map.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.ticketing.extension.toStringMap

object DescriptionSerializer: KSerializer<Map<String, String>> {

	override val descriptor = buildClassSerialDescriptor("Map<String, String>")

	/**
	 * The cast limits this to the Json format; any other encoder throws ClassCastException.
	 */
	override fun serialize(encoder: Encoder, value: Map<String, String>) {
		(encoder as JsonEncoder).encodeJsonElement(JsonObject(value.mapValues { JsonPrimitive(it.value) }))
	}

	// A plain string value is stored under DEFAULT_KEY
	override fun deserialize(decoder: Decoder): Map<String, String> = when(val element = (decoder as JsonDecoder).decodeJsonElement()) {
		is JsonObject -> element.toStringMap()
		is JsonPrimitive -> mapOf(DEFAULT_KEY to element.content)
		else -> emptyMap()
	}

	/**
	 * JsonNull is a JsonPrimitive, so a null value is stored here as the text "null".
	 */
	const val DEFAULT_KEY = "DEFAULT_KEY"
}
