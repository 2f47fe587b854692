/*
 * Holds one step of a route as a kotlinx-serializable data class, decoded from JSON shaped like
 * the sample above, with the coordinate parsed by CoordinateSerializer. Absent fields take
 * defaults: -1 for indices, durations and distances, 0 for climb and descent, empty text, and null
 * for coord and niveau.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.CoordinateSerializer

/**
 *
 * {
"coord": {
"x": 45.64032,
"y": 15.954983
},
"distanceUp": 0,
"distanceDown": 0,
"turnDirection": "KEEP",
"manoeuvre": "depart",
"name": "Zagreb",
"niveau": 0,
"fromCoordsIndex": 0,
"toCoordsIndex": 0,
"skyDirection": 0,
"duration": 60,
"cumDuration": 60,
"distance": 159,
"cumDistance": 159,
"addInfo": []
}*/

@Serializable
data class PathDescription (
        @Serializable(with = CoordinateSerializer::class)
        val coord:Coordinate? = null,
        val distanceUp: Int = 0,
        val distanceDown: Int = 0,
        val turnDirection: String = "",
        val manoeuvre: String = "",
        val name: String = "",
        val niveau: Int? = null,
        val fromCoordsIndex: Int = -1,
        val toCoordsIndex: Int = -1,
        val skyDirection: Int = -1,
        val duration: Int = -1,
        val cumDuration: Int = -1,
        val distance: Int = -1,
        val cumDistance: Int = -1,
        val addInfo: List<String> = emptyList()
) {
        /**
         * Prints only name, manoeuvre and distance; the sample gives "PathDescription(name=Zagreb,
         * manoeuvre=depart, distance=159)".
         */
        override fun toString(): String {
                return "PathDescription(name=${name}, manoeuvre=$manoeuvre, distance=$distance)"
        }
}
