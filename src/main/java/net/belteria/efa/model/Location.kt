/*
 * Location models a place that can be sent to or read back from EFA. It is a mutable, serializable
 * data class whose id and type also serve as its ODV query values. toJson and fromJson share one
 * Json configuration, so an encoded Location decodes back with the same defaults.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.efa.http.ODV

/**
 * Properties equal to their defaults are left out of the output, so an empty id, a false isBest or
 * a null coord are not written; on decoding they come back from the constructor defaults.
 */
private val json = Json {
    encodeDefaults = false
}

@Serializable
data class Location(
    var id: String = "",
    var type: String = "",
    var name: String = "",
    @Serializable(with = CoordinateSerializer::class)
    var coord: Coordinate? = null,
    var disassembledName: String = "",
    var isBest: Boolean = false,
    var matchQuality: Int = 0,
    var parent: Location? = null,
    var niveau: Int? = null,
    var productClasses:List<Int> = emptyList(),
    var streetName: String = "",
    var buildingName: String = "",
    @Serializable(with = Properties.Companion::class)
    var properties: Properties? = null,
    var isGlobalId: Boolean = true,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var departureTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var departureTimePlanned: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arrivalTimeEstimated: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var arrivalTimePlanned: DateTime? = null,
) : ODV {
    /**
     * Null id or name becomes an empty string, and type defaults to "any".
     */
    constructor(id: String?, name: String?, type: String = Type.ANY.efaValue) : this(
        id = id ?: "",
        type = type,
        name = name ?: "",
    )

    enum class Type {
        ADDRESS,
        ANY,
        AOI,
        CROSSING,
        COORD,
        GIS,
        LOCALITY,
        PLATFORM,
        POI,
        POIHIERARCHY,
        POSTCODE,
        SHARING,
        STOP,
        STREET,
        SUBURB,
        UNKNOWN;

        // Type name as used in EFA requests, e.g. "stop"
        val efaValue get() = name.lowercase()
        // Returning efaValue makes string templates give the lowercase EFA form, e.g. STOP becomes
        // "stop".
        override fun toString(): String {
            return efaValue
        }

    }

    /**
     * The raw type string is returned without checking it against Type.
     */
    override fun queryType(): String {
        return this.type
    }

    override fun queryId(): String {
        return this.id
    }

    fun toJson(): String = json.encodeToString(this)
    companion object {
        // Any decoding failure yields null instead of an exception, including malformed JSON and
        // keys the class lacks, which default Json rejects.
        fun fromJson(str: String): Location? = try {
            json.decodeFromString<Location>(str)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Only id, name and type are shown; the other fields are left out.
     */
    override fun toString(): String {
        return "Location(id=$id, name=$name, type=$type)"
    }


}
