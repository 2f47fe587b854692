/*
 * A serializable string-valued product option whose key defaults to the companion constant; it
 * validates once actualData holds any value.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
public data class EavCodeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    /**
     * Only null fails, so an empty string still passes.
     */
    override fun validate(): Boolean = actualData != null

    public companion object {
        const val key = "EavCode"
    }
}
