/*
 * Looks up an EFA line ID from a line name and direction text, using semicolon-separated rows
 * parsed once in the constructor. Rows are sorted by the same comparator that getEFALine's binary
 * search uses, after it lowercases both inputs.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import java.util.Locale

class EFALineMapper(content: String) {
    private val mappings: List<Mapping> =
        content.lineSequence()
            .mapNotNull { line ->
                val parts = line.split(';')
                // Rows with fewer than four fields, such as blank lines, are dropped; a fifth
                // field is optional.
                if (parts.size >= 4) {
                    Mapping(
                        lineName = parts[0],
                        directionText = parts[1],
                        net = parts[2],
                        lineId = parts[3],
                        direction = parts.getOrNull(4),
                    )
                } else {
                    null
                }
            }
            .sortedWith(Mapping.comparator)
            .toList()

    fun getEFALine(lineName: String?, destination: String?): String? {
        return if (lineName != null && destination != null) {
            binarySearch(lineName.lowercase(Locale.ROOT), destination.lowercase(Locale.ROOT))?.efaId
        } else {
            null
        }
    }

    /**
     * @param lineName lowercase
     * @param directionText lowercase
     */
    private fun binarySearch(lineName: String, directionText: String): Mapping? {
        // The comparator reads only lineName and directionText, so the other fields are left
        // empty.
        val value = Mapping(lineName, directionText, "", "", "")
        // If several rows are equal, any one of them may be found.
        val index = mappings.binarySearch(value, Mapping.comparator)
        if (index < 0) {
            return null
        }
        return mappings[index]
    }

    data class Mapping(
        val lineName: String, // lowercase
        val directionText: String, // lowercase
        val net: String,
        val lineId: String,
        val direction: String?,
    ) {
        /**
         * For example, net a, line b and direction c give a:b::c; without a direction the result
         * is a:b::.
         */
        val efaId: String
            get() = if (direction != null) "$net:$lineId::$direction" else "$net:$lineId::"

        companion object {
            val comparator = Comparator<Mapping> { a, b ->
                when (val compareName = a.lineName.compareTo(b.lineName)) {
                    0 -> a.directionText.compareTo(b.directionText)
                    else -> compareName
                }
            }
        }
    }
}
