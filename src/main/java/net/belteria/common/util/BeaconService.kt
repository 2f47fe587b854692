/*
 * Describes a discovered service by uuid and name, with optional raw advertisement bytes, service
 * UUID strings and a mutable rssi. Equality and hashing for both classes are written by hand so
 * that comparisons work by value.
 */
package net.belteria.common.util

import net.belteria.common.util.extensions.bytearray.toHexString

data class BeaconService(val uuid: String, val name: String, val advertisementData: AdvertisementData? = null) {

    companion object {}

    data class AdvertisementData(val byteArray: ByteArray? = null, val serviceUDIDS: List<String> = listOf()) {

        companion object {}

        /**
         * Compares byteArray by content, since array equality is by reference; two null arrays
         * count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AdvertisementData

            if (byteArray != null) {
                if (other.byteArray == null) return false
                if (!byteArray.contentEquals(other.byteArray)) return false
            } else if (other.byteArray != null) return false
            if (serviceUDIDS != other.serviceUDIDS) return false

            return true
        }

        override fun hashCode(): Int {
            var result = byteArray?.contentHashCode() ?: 0
            result = 31 * result + serviceUDIDS.hashCode()
            return result
        }

        override fun toString(): String {
            return "AdvertisementData(byteArray=[${byteArray?.toHexString()}], serviceUDIDS=$serviceUDIDS)"
        }
    }

    /**
     * Declared in the body, so it is left out of the generated copy and componentN functions.
     */
    var rssi: Int = 0


    /**
     * Only uuid and name count, so services that differ in rssi or advertisementData are equal and
     * collapse into one entry in a Set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BeaconService

        if (uuid != other.uuid) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}
