/*
 * Serializable string product option whose key defaults to the companion constant, and which
 * becomes valid once actualData is assigned.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class TargetZoneNameProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null,
) : ProductOption<String>() {

    /**
     * Only null fails, so an empty string passes.
     */
    override fun validate(): Boolean { return actualData != null }
    companion object {
        const val key = "TargetZoneName"
    }
}
