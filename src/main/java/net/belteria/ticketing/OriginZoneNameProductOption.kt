/*
 * Serializable string product option for an origin zone name, which is valid once actualData is
 * set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class OriginZoneNameProductOption(override val optionKey: String = key,
                                        override val optionSubType: String = "",
                                        override val initialData: String? = null,
                                        override val isFixed: Boolean = false,
                                        override val isVisible: Boolean = true,
                                        override val isOptional: Boolean = false,
                                        override var actualData: String? = null

) : ProductOption<String>() {

    /**
     * Any non-null value passes, including an empty string; initialData is not checked.
     */
    override fun validate() = actualData != null

    companion object {
        /**
         * Also the default optionKey for instances built without an explicit key.
         */
        const val key = "OriginZoneName"
    }
}
