/*
 * Decodes a fixed-layout binary record into an Info and turns it into a Line using a per-customer
 * lookup table loaded from a bundled JSON resource. parseLine reads the record, picks a DataSource
 * from the customer code, and asks it to resolve line, direction and stop IDs into text.
 * DataSources are built lazily and cached in dataSources, so each customer's resource is read at
 * most once per parser instance. Two customer codes are supported, each with its own JSON shape
 * and lookup rules.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import kotlinx.serialization.Serializable
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.util.BinaryReader

internal class ParserV0010(val context: Context) : IParserImpl {
    /**
     * Only the constructor properties take part in the generated equals, hashCode and copy; bytes
     * is excluded from them.
     */
    data class Info(
        val haltewunsch: Byte,
        val customerID: String,
        val lineNumberID: Int,
        val destinationId: Int,
        val stopID: Int,
        val vehicleID: Int,
    ) {
        /**
         * Must be assigned before toString is called, or it throws; readInfo sets it right after
         * construction.
         */
        lateinit var bytes: ByteArray
        override fun toString(): String {
            return "Info(haltewunsch=$haltewunsch, customerID='$customerID', lineNumberID=$lineNumberID, destinationId=$destinationId, stopID=$stopID, vehicleID=$vehicleID, bytes=${bytes.toHexString()})"
        }
    }
    private val dataSources = mutableMapOf<String, DataSource>()
    private val logger: Logger = Logging.logger("Ivanto.ParserV0010")

    /**
     * Field order is fixed: one byte, one byte for the customer code, then four unsigned shorts.
     */
    private fun readInfo(reader: BinaryReader): Info {
        val haltewunsch = reader.byte
        // Padding makes code 5 read as "05"; a negative byte such as -1 gives "-1" and matches no
        // data source.
        val customerId = reader.byte.toString().padStart(2, '0')
        val lineNumberID = reader.uShort
        val destinationId = reader.uShort
        val stopID = reader.uShort
        val vehicleID = reader.uShort
        val info = Info(haltewunsch, customerId, lineNumberID, destinationId, stopID, vehicleID)
        info.bytes = reader.bytes
        return info
    }

    private fun loadDataSource(customerId: String) : DataSource? {
        // Only successfully created sources are cached, so an unknown code is looked up again and
        // logged on every call.
        if(dataSources.containsKey(customerId)) return dataSources[customerId]
        if(customerId == "05"){
            // If the JSON is malformed, decoding throws inside the constructor, the exception
            // leaves parseLine, and nothing is cached.
            val dataSource = DataSourceRuhrbahn(context)
            dataSources[customerId] = dataSource
            return dataSource
        } else if(customerId == "07") {
            val dataSource = DataSourceVAG(context)
            dataSources[customerId] = dataSource
            return dataSource
        }
        return null
    }

    override fun parseLine(reader: BinaryReader): Line? {
        val info = readInfo(reader)
        val dataSource = loadDataSource(info.customerID)
        if (dataSource == null){
            logger.error { "No dataSource for customerId specified! $info" }
            return null
        }
        return dataSource.loadLineFromInfo(info)
    }

    private interface DataSource {

        fun loadLineFromInfo(info: Info): Line?

    }

    private class DataSourceRuhrbahn(context: Context) : DataSource {
        private val logger: Logger = Logging.logger("Ivanto.ParserV0010.05")
        /**
         * Null when the resource file is missing; every lookup then returns null without logging
         * again.
         */
        private val data: Data?

        init {
            val jsonStr = context.resourcesManager.readFileString("ivanto_0010_05_data.json")
            if(jsonStr == null) {
                logger.error { "Could not read file 'ivanto_0010_05_data.json'" }
                data = null
            } else {
                data = jsonNonstrict.decodeFromString(Data.serializer(), jsonStr)
            }
        }
        
        override fun loadLineFromInfo(info: Info): Line? {
            // Line and direction are mandatory; the stop is optional and becomes null text when
            // its number is unknown.
            val d = data ?: return null
            val line = d.findLine(info.lineNumberID)
            if (line == null) {
                logger.error { "Could not find Line for $info." }
                return null
            }

            // The direction must match both the destination number and the line's mapped
            // betriebszweig and linie, not just the number.
            val direction = d.findDirection(info.destinationId, line)
            if (direction == null) {
                logger.error { "Could not find direction for $info" }
                return null
            }

            val destination = d.findStop(info.stopID)

            return Line(
                line.text,
                direction.text,
                destination?.text,
                info.vehicleID.toString(),
                uuid = null,
                info.haltewunsch,
                direction.toEFAID(),
                info.bytes
            )
        }

        @Serializable
        data class Data(
            val directions: List<Direction>,
            val lines: List<Line>,
            val destinations: List<Destination>,
        ) {
            @Serializable
            data class Direction(
                val teilnetz: String,
                val betriebszweig: Int,
                val linie: String,
                val richtung: String,
                val strLiVar: String,
                val zielNr: Int,
                val text: String,
                val zusatz: String
            ) {
                /**
                 * Betriebszweig and linie are joined without a separator: teilnetz "x",
                 * betriebszweig 1, linie "02", richtung "H" give "x:102::H".
                 */
                fun toEFAID(): String {
                    return "$teilnetz:$betriebszweig$linie::$richtung"
                }
            }

            @Serializable
            data class Line(
                val linienNr: Int,
                val text: String,
                val efaBetriebszweig: Int,
                val efaLinie: String,
            )

            @Serializable
            data class Destination(
                val hstNr: Int,
                val text: String,
                val efaHstNr: Int,
                val ort: String
            )

            /**
             * Returns the first entry with that number; later duplicates are ignored.
             */
            fun findLine(linienNr: Int) : Line? {
                return lines.find { it.linienNr == linienNr }
            }

            fun findDirection(zielNr: Int, line: Line) : Direction? {
                val results = directions.filter {
                    it.zielNr == zielNr &&
                    it.betriebszweig == line.efaBetriebszweig &&
                    it.linie == line.efaLinie
                }
                if (results.isEmpty()) return null
                if (results.size == 1) return results[0]

                // Ambiguous matches with differing directions yield one without a direction
                val first = results[0]
                // For matches with richtung "H","H" the first is returned; for "H","R" a copy with
                // an empty richtung is returned, so toEFAID ends with "::".
                if(results.all { it.richtung == first.richtung }) return first

                return first.copy(richtung = "")
            }

            fun findStop(hstNr: Int) : Destination? {
                // Stops are found only by hstNr, which comes from the record's stopID field.
                return destinations.find { it.hstNr == hstNr }
            }
        }
    }


    private class DataSourceVAG(context: Context) : DataSource {
        private val logger: Logger = Logging.logger("Ivanto.ParserV0010.07")
        private val data: Data?

        init {
            val jsonStr = context.resourcesManager.readFileString("ivanto_0010_07_data.json")
            if(jsonStr == null) {
                logger.error { "Could not read file 'ivanto_0010_07_data.json'" }
                data = null
            } else {
                data = jsonNonstrict.decodeFromString(Data.serializer(), jsonStr)
            }
        }

        override fun loadLineFromInfo(info: Info): Line? {
            val d = data ?: return null
            // All three maps are keyed by the decimal string of the ID, so 12 is looked up as
            // "12".
            val line = d.lineNumbers[info.lineNumberID.toString()]
            if (line == null) {
                logger.error { "Could not find Line for $info." }
                return null
            }

            val direction = d.directions[info.destinationId.toString()]
            if (direction == null) {
                logger.error { "Could not find direction for $info" }
                return null
            }


            // Only line and direction are required here; no stop text is resolved, and the ID from
            // lineIds may be null when the key is absent.
            return Line(
                line,
                direction,
                null,
                info.vehicleID.toString(),
                uuid = null,
                info.haltewunsch,
                d.lineIds[info.lineNumberID.toString()],
                info.bytes
            )
        }

        /**
         * Three flat string maps, unlike the other source's lists of structured entries.
         */
        @Serializable
        data class Data(
            val lineNumbers: Map<String, String>,
            val lineIds: Map<String, String>,
            val directions: Map<String, String>
        )
    }

}
