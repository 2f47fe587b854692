/*
 * Holds one parsed line record; equality and hash use only name and direction.
 */
package net.belteria.tracking.vehicleInfo.ivanto

data class Line(
    val name: String? = null,
    val direction: String? = null,
    val nextStop: String? = null,
    val vehicleId: String? = null,
    val uuid: String? = null,
    val services: Byte = 0,
    val efaId: String? = null,
    val bytes: ByteArray? = null,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality ignores vehicleId, uuid, services, efaId and bytes, so two Lines that differ
        // only in those fields compare equal and hash alike.
        if (other == null || this::class != other::class) return false
        other as Line
        if (name != other.name) return false
        if (direction != other.direction) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }
}
