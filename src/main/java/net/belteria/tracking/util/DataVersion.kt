/*
 * Holds version metadata and record counts for the loaded data, decoded from a bundled JSON
 * resource.
 */
package net.belteria.tracking.util

import kotlinx.serialization.Serializable
import net.belteria.common.util.Context
import net.belteria.common.util.jsonNonstrict

@Serializable
data class DataVersion(
    val format: Int,
    val name: String,
    val date: Int,
    val time: Int,
    val mapName: String,
    val mapUnit: Int,
    val checkSum: Int,
    val stops: Int,
    val links: Int,
    val beacons: Int
){
    companion object{
        /**
         * Decodes with the shared lenient JSON decoder; if reading the resource yields null, a
         * generic Exception is thrown instead.
         */
        fun fromContext(context: Context) = jsonNonstrict.decodeFromString(
            serializer(),
            context.resourcesManager.readFileString("dataVersion.json") ?: throw Exception("Missing dataVersions.json file!")
        )
    }
}
