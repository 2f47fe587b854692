/*
 * Encodes a Coordinate2d as a bare two-element list of doubles, x then y, and decodes it by
 * reading those same positions back.
 */
package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object Coordinate2dSerializer : KSerializer<Coordinate2d> {
  private val doubleListSerializer = ListSerializer(Double.serializer())
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate2d") {
    element("list", doubleListSerializer.descriptor)
  }

  override fun serialize(encoder: Encoder, value: Coordinate2d) {
    // For example, (3.0, 4.0) is written as [3.0, 4.0].
    doubleListSerializer.serialize(encoder, listOf(value.x, value.y))
  }

  override fun deserialize(decoder: Decoder): Coordinate2d {
    val list = doubleListSerializer.deserialize(decoder)
    // Only the first two entries are read, so extra entries are ignored and a list shorter than
    // two throws IndexOutOfBoundsException.
    return Coordinate2d(x = list[0], y = list[1])
  }
}
