/*
 * Reads a zones JSON value into a list of string lists and writes it back as a nested string
 * array. Only a JSON array yields entries: an inner array becomes a list of its primitives'
 * contents, a bare primitive becomes a one-element list, and anything else is logged and dropped.
 */
package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.logger.Logging

/**
 * Custom JSON serializer for nested zone arrays. Contract:
 * - Non-array payloads map to an empty list;
 * - Primitives wrap into a one-element inner list;
 * - Arrays map to inner lists of the primitives' contents.
 */
object ZonesSerializer : KSerializer<List<List<String>>> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("zones")

    override fun serialize(encoder: Encoder, value: List<List<String>>) {
        // Output is always nested, so input ["5", [1, 4]] reads as [["5"], ["1", "4"]] and is
        // written back as that nested form.
        ListSerializer(ListSerializer(String.serializer())).serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<List<String>> {
        // The cast throws for any decoder other than a JSON one, so reading works only through the
        // Json format.
        decoder as JsonDecoder
        val obj = decoder.decodeJsonElement()

        // A top-level object, primitive or null returns an empty list rather than failing.
        val jsonArray = obj as? JsonArray ?: return emptyList()
        if (jsonArray.isEmpty()) return emptyList()

        val outer = mutableListOf<List<String>>()
        jsonArray.forEach { element ->
            if (element is JsonArray) {
                // [1, 4] → ["1", "4"]
                outer.add(element.jsonArray.map { it.jsonPrimitive.content })
            } else if (element is JsonPrimitive) {
                // "5" → ["5"]
                element.contentOrNull?.let { outer.add(listOf(it)) }
            } else {
                // Skipped objects leave the output shorter than the input.
                Logging.logger("Zone.kt").error { "Unexpected input on zones json." }
            }
        }
        return outer
    }
}
