/*
 * Encodes a Coordinate as a bare two-element list of doubles, latitude then longitude, and decodes
 * it by reading those same positions back.
 */
package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CoordinateSerializer : KSerializer<Coordinate> {
  private val doubleListSerializer = ListSerializer(Double.serializer())
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.common.geo.Coordinate") {
    element("list", doubleListSerializer.descriptor)
  }

  override fun serialize(encoder: Encoder, value: Coordinate) {
    // For example, lat 52.5 and lon 13.4 are written as [52.5, 13.4].
    doubleListSerializer.serialize(encoder, listOf(value.lat, value.lon))
  }

  override fun deserialize(decoder: Decoder): Coordinate {
    val list = doubleListSerializer.deserialize(decoder)
    // Only the first two entries are read, so extra entries are ignored and a shorter list throws
    // IndexOutOfBoundsException.
    return Coordinate(lat = list[0], lon = list[1])
  }
}
