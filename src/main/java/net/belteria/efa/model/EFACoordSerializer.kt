/*
 * Converts an EFACoord to and from a three-slot list: latitude, longitude, then an optional object
 * holding z. Serializing writes the slots in that order and adds the third only when z is present.
 * Deserializing reads slots by index until the decoder reports it is done, then builds a
 * Coordinate from lat and lon.
 */
package net.belteria.efa.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate

object EFACoordSerializer : KSerializer<EFACoord> {

    @ExperimentalSerializationApi
    @InternalSerializationApi
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("EFACoord", StructureKind.LIST) {
            element<Double>("lat")
            element<Double>("lon")
            element("properties", Properties.serializer().descriptor, isOptional = true)
        }

    @ExperimentalSerializationApi
    @InternalSerializationApi
    override fun serialize(encoder: Encoder, value: EFACoord) {
        encoder.beginStructure(descriptor).also { composite ->
            composite.encodeDoubleElement(descriptor, 0, value.lat)
            composite.encodeDoubleElement(descriptor, 1, value.lon)
            // When z is null, only two slots are written, e.g. [48.1, 11.5].
            value.z?.let { z ->
                composite.encodeSerializableElement(descriptor, 2, Properties.serializer(), Properties(value.z))
            }
        }.endStructure(descriptor)
    }

    @ExperimentalSerializationApi
    @InternalSerializationApi
    override fun deserialize(decoder: Decoder): EFACoord {
        // If the lat or lon slot never appears, -1.0 stays and no error is raised.
        var lat = -1.0
        var lon = -1.0
        var z: Double? = null


        decoder.beginStructure(descriptor).also { compositeDecoder ->
            while (true) {
                val index = compositeDecoder.decodeElementIndex(descriptor)

                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> lat = compositeDecoder.decodeDoubleElement(descriptor, index)
                    1 -> lon = compositeDecoder.decodeDoubleElement(descriptor, index)
                    // The nested object's own z is used, so an object without z leaves z null.
                    2 -> z = compositeDecoder.decodeSerializableElement(Properties.serializer().descriptor, index, Properties.serializer(), null)?.z
                }
            }
        }.endStructure(descriptor)

        return EFACoord(coord = Coordinate(lat, lon), z = z)
    }

    @Serializable
    private data class Properties(val z: Double? = null)
}
