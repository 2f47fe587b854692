/*
 * Lets kotlinx.serialization store a DateTime as one ISO 8601 string, formatted and parsed through
 * ISO8601Formatter.
 */
package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ISO8601DateTimeSerializer", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: DateTime) = String.serializer().serialize(encoder, ISO8601Formatter.format(value))
    override fun deserialize(decoder: Decoder): DateTime {
        val string = String.serializer().deserialize(decoder)
        // A string neither parser reads fails the whole decode with IllegalArgumentException,
        // instead of yielding a null DateTime.
        return ISO8601Formatter.parse(string) ?: throw IllegalArgumentException("Could not parse \"$string\"")
    }
}
