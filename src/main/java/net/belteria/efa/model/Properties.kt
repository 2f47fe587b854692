/*
 * Converts a property record, made of fixed named fields plus an open map of extra string or
 * string-list entries, to and from one flat JSON object. The companion object is the KSerializer.
 * serialize writes only the fields that differ from their defaults. deserialize walks each key of
 * the incoming object and routes it to a named field, to the tariff-zone map for STOP_TARIFF_ZONES
 * keys, or to the extra map. Both directions work only with a JSON format, and they hand nested
 * CoordInfoDetails and Download values to those types' own serializers through a lenient Json
 * instance. Values that arrive as a single string or a comma list are always written back as
 * arrays.
 */
package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.logger.Logging

/**
 * A field that still holds its default counts as absent: serialize omits it and deserialize
 * restores it when the key is missing.
 */
data class Properties(
    val distance: Double = -1.0,
    val occupancy: String = "",
    val coordInfoDetails: CoordInfoDetails? = null,

    val downloads: List<Download> = emptyList(),
    val areaGid: String = "",
    val stopGlobalId: String = "",
    val stopId: String = "",
    val stopMajorMeans: String = "",
    val stopMeansList: List<Int> = emptyList(),
    val stopNameWithPlace: String = "",
    val stopSurroundingMap: List<String> = emptyList(),
    val stopTariffZones: Map<String, List<String>> = emptyMap(),
    val map: Map<String, Any> = emptyMap(),
) {
    companion object : KSerializer<Properties> {
        /**
         * The descriptor declares no elements because both methods read and write a whole
         * JsonObject rather than field by field.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Properties")
        override fun serialize(encoder: Encoder, value: Properties) {
            // The cast throws ClassCastException for any non-JSON format, so this serializer can
            // only be used through Json.
            val jsonEncoder = encoder as JsonEncoder

            // This instance only encodes the nested CoordInfoDetails and Download values, and it
            // is rebuilt on every call.
            val propJson = Json {
                isLenient = true
                ignoreUnknownKeys = true
                allowSpecialFloatingPointValues = true
                useArrayPolymorphism = true
            }
            // A HashMap, so the key order of the written object does not follow the order of the
            // statements below.
            val map = hashMapOf<String, JsonElement>()
            // Any negative distance is dropped, not only the -1.0 default; 0.0 is written.
            if (value.distance >= 0.0) map["distance"] = JsonPrimitive(value.distance)
            if (value.occupancy.isNotEmpty()) map["occupancy"] = JsonPrimitive(value.occupancy)

            if (value.coordInfoDetails != null) map["coordInfoDetails"] = propJson.encodeToJsonElement(
                CoordInfoDetails.serializer(), value.coordInfoDetails
            )

            if (value.downloads.isNotEmpty()) map["downloads"] = propJson.encodeToJsonElement(
                ListSerializer(Download.serializer()),
                value.downloads
            )

            if (value.stopGlobalId.isNotEmpty()) map["STOP_GLOBAL_ID"] = JsonPrimitive(value.stopGlobalId)
            if (value.areaGid.isNotEmpty()) map["areaGid"] = JsonPrimitive(value.areaGid)
            if (value.stopId.isNotEmpty()) map["stopId"] = JsonPrimitive(value.stopId)
            if (value.stopMajorMeans.isNotEmpty()) map["STOP_MAJOR_MEANS"] = JsonPrimitive(value.stopMajorMeans)
            // Always written as an array of numbers, so a value read as the string "5,7" comes
            // back as [5,7].
            if (value.stopMeansList.isNotEmpty()) map["STOP_MEANS_LIST"] =
                JsonArray(value.stopMeansList.map { JsonPrimitive(it) })
            if (value.stopNameWithPlace.isNotEmpty()) map["STOP_NAME_WITH_PLACE"] = JsonPrimitive(value.stopNameWithPlace)

            if (value.stopSurroundingMap.isNotEmpty())
                map["STOP_SURROUNDING_MAP"] = JsonArray(value.stopSurroundingMap.map { JsonPrimitive(it) })

            // Each zone becomes its own top-level key. For example, zone "fare" with ["A"] is
            // written as "STOP_TARIFF_ZONES:fare": ["A"], the form deserialize splits back apart.
            for ((k, v) in value.stopTariffZones) {
                map["STOP_TARIFF_ZONES:$k"] = JsonArray(v.map { JsonPrimitive(it) })
            }

            // Remaining entries are either plain strings or lists of strings
            for ((k, v) in value.map)
                // These entries are written after the named fields, so an entry whose key equals
                // one of their JSON names (for example "stopId") replaces that field in the
                // output.
                if (v is String) {
                    map[k] = JsonPrimitive(v)
                } else {
                    // Any value that is not a String must be a list of Strings; an Int or a
                    // List<Int> throws ClassCastException here.
                    map[k] = JsonArray((v as List<*>).map { JsonPrimitive(it as String) })
                }

            jsonEncoder.encodeJsonElement(JsonObject(map))
        }

        override fun deserialize(decoder: Decoder): Properties {
            val input = decoder as JsonDecoder
            // jsonObject throws if the input is an array or primitive; an empty object yields a
            // Properties with every default.
            val jsonObj = input.decodeJsonElement().jsonObject

            // Defaults to the constructor's -1.0, so an object without "distance" decodes as
            // absent and serialize leaves it out.
            var distance = -1.0
            var occupancy = ""
            var coordInfoDetails: CoordInfoDetails? = null
            var downloads = emptyList<Download>()
            var areaGid = ""
            var stopGlobalId = ""
            var stopId = ""
            var stopMajorMeans = ""
            var stopMeansList = emptyList<Int>()
            var stopNameWithPlace = ""
            var stopSurroundingMap = emptyList<String>()
            var stopTariffZones: HashMap<String, List<String>>? = null
            // Both maps stay null until a matching key appears, and a null map is replaced by an
            // empty map at the end.
            var other: HashMap<String, Any>? = null

            val propJson = Json {
                isLenient = true
                ignoreUnknownKeys = true
                allowSpecialFloatingPointValues = true
                useArrayPolymorphism = true
            }

            for (entry in jsonObj) {
                val name = entry.key

                // Each known key is matched exactly. double and jsonPrimitive throw if a value has
                // the wrong JSON type, for example an object under "distance".
                when (name) {
                    "distance" -> distance = entry.value.jsonPrimitive.double
                    "occupancy" -> occupancy = entry.value.jsonPrimitive.content
                    "coordInfoDetails" -> coordInfoDetails = propJson.decodeFromJsonElement(
                        CoordInfoDetails.serializer(),
                        entry.value
                    )

                    "downloads" -> downloads = propJson.decodeFromJsonElement(
                        ListSerializer(Download.serializer()),
                        entry.value
                    )

                    "areaGid" -> areaGid = entry.value.jsonPrimitive.content
                    "STOP_GLOBAL_ID" -> stopGlobalId = entry.value.jsonPrimitive.content
                    "stopId" -> stopId = entry.value.jsonPrimitive.content
                    "STOP_MAJOR_MEANS" -> stopMajorMeans = entry.value.jsonPrimitive.content
                    "STOP_MEANS_LIST" -> stopMeansList = when (val v = entry.value) {
                        is JsonArray -> v.map { it.jsonPrimitive.content.toInt() }
                        else -> v.jsonPrimitive.content.split(",").map { "$it".toInt() }
                    }
                    "STOP_NAME_WITH_PLACE" -> stopNameWithPlace = entry.value.jsonPrimitive.content
                    "STOP_SURROUNDING_MAP" -> {
                        // A single string becomes a one-element list. An object is only logged, so
                        // the field keeps its empty default.
                        when (val v = entry.value) {
                            is JsonPrimitive -> {
                                stopSurroundingMap = listOf(v.jsonPrimitive.content)
                            }

                            is JsonArray -> {
                                stopSurroundingMap = v.jsonArray.map {
                                    it.jsonPrimitive.content
                                }
                            }

                            is JsonObject -> {
                                Logging.logger("Properties")
                                    .error("Serializer") { "STOP_SURROUNDING_MAP. Unsupported type 'JsonObject'" }
                            }
                        }
                    }

                    else -> {
                        when {
                            // The check has no colon, but the prefix that is removed does. A bare
                            // "STOP_TARIFF_ZONES" key therefore keeps its full name as the zone
                            // key.
                            name.startsWith("STOP_TARIFF_ZONES") -> {
                                if (stopTariffZones == null) {
                                    stopTariffZones = hashMapOf()
                                }
                                val n = name.removePrefix("STOP_TARIFF_ZONES:")
                                // A scalar is wrapped in a one-element list and an object gives an
                                // empty list. Serialize writes both back as arrays.
                                val k = when (val v = entry.value) {
                                    is JsonPrimitive -> {
                                        listOf(v.jsonPrimitive.content)
                                    }

                                    is JsonArray -> {
                                        v.jsonArray.map {
                                            it.jsonPrimitive.content
                                        }
                                    }

                                    else -> {
                                        emptyList()
                                    }
                                }
                                // Keys differ within a JsonObject, so each zone name is set at
                                // most once.
                                stopTariffZones[n] = k
                            }

                            else -> {
                                // The map is created even when the value is later dropped. An
                                // object-only unknown key therefore still yields an empty map, not
                                // null.
                                if (other == null) {
                                    other = hashMapOf()
                                }
                                when (val v = entry.value) {
                                    is JsonPrimitive -> {
                                        // Every scalar is kept as its text, so 3 becomes "3" and
                                        // true becomes "true".
                                        other[name] = v.jsonPrimitive.content
                                    }

                                    is JsonArray -> {
                                        val arr = v.jsonArray
                                        // jsonPrimitive throws if an element is an object or
                                        // array. contentOrNull is null for JSON null, so an array
                                        // such as ["a", null] fails the check.
                                        val isAllPrimitiveTypes = arr.all {
                                            it.jsonPrimitive.contentOrNull != null
                                        }
                                        // If the check fails, the key is skipped silently and
                                        // nothing is logged.
                                        if (isAllPrimitiveTypes) {
                                            other[name] = arr.map {
                                                it.jsonPrimitive.content
                                            }
                                        }
                                    }

                                    is JsonObject -> {
                                        // Object values are logged and dropped, so they never
                                        // round-trip through the extra map.
                                        Logging.logger("Properties")
                                            .error("Serializer") { "Unsupported type 'JsonObject'" }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Keys that were never seen keep the local defaults above. The distance default
            // matches the constructor's -1.0.
            return Properties(
                distance = distance,
                occupancy = occupancy,
                coordInfoDetails = coordInfoDetails,
                downloads = downloads,
                areaGid = areaGid,
                stopGlobalId = stopGlobalId,
                stopId = stopId,
                stopMajorMeans = stopMajorMeans,
                stopMeansList = stopMeansList,
                stopNameWithPlace = stopNameWithPlace,
                stopSurroundingMap = stopSurroundingMap,
                stopTariffZones = stopTariffZones ?: emptyMap(),
                map = other ?: emptyMap()
            )
        }
    }
}
