/*
 * A beacon is identified by uuid, major and minor, with a measured distance that defaults to -1.0.
 */
package net.belteria.common.util

data class Beacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val distance: Double = -1.0
) {

    // Identity ignores the measured distance
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Beacon::class != other::class) return false
        other as Beacon
        if (uuid != other.uuid) return false
        if (major != other.major) return false
        return minor == other.minor
    }

    override fun hashCode(): Int {
        // The hash mixes the same three fields that equals compares, so beacons that differ only
        // in distance share one set entry.
        var result = uuid.hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
