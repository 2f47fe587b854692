/*
 * Holds a serializable product option whose value is a list of RelationArea entries: the first
 * entry is the origin and the second, when destination is enabled, the destination. validate()
 * decides whether the current selection is complete. equals, hashCode and toString use only the
 * constructor properties, so the body fields below never affect equality, hashing or the string
 * form.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
public data class RelationIdTariffAreaProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: List<RelationArea>? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: List<RelationArea>? = null
) : ProductOption<List<RelationArea>>() {
    public var availableOriginDataList: List<RelationArea> = emptyList()
    public var availableDestinationDataList: List<RelationArea> = emptyList()
    /**
     * Read only by validate(): when true, a second entry with an id becomes mandatory.
     */
    public var isDestinationEnabled: Boolean = false

    companion object {
        /**
         * Default for optionKey; subType likewise supplies the default optionSubType.
         */
        public const val key: String = "RelationId"
        public const val subType: String = "TariffArea"
    }

    // Origin needs an id; with destination enabled a second entry with an id is required too.
    override fun validate(): Boolean {
        // A null actualData skips this block and ends in false.
        actualData?.run {
            if (isNotEmpty()) {
                if (isDestinationEnabled) {
                    // The count check runs before this[1] is read, so a one-entry list such as [id
                    // "5"] gives false here instead of an index error.
                    return this[0].id?.isNotEmpty() == true &&
                            this.count() > 1 &&
                            this[1].id?.isNotEmpty() == true
                } else {
                    return this[0].id?.isNotEmpty() == true
                }
            }
        }
        // Reached for null or empty actualData.
        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RelationIdTariffAreaProductOption) return false

        if (optionKey != other.optionKey) return false
        if (optionSubType != other.optionSubType) return false
        if (initialData != other.initialData) return false
        if (isFixed != other.isFixed) return false
        if (isVisible != other.isVisible) return false
        if (isOptional != other.isOptional) return false
        if (actualData != other.actualData) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same seven fields as equals: a null list counts as 0, true as 1 and false as 0.
        var result = optionKey.hashCode()
        result = 31 * result + optionSubType.hashCode()
        result = 31 * result + (initialData?.hashCode() ?: 0)
        result = 31 * result + (if (isFixed) 1 else 0)
        result = 31 * result + (if (isVisible) 1 else 0)
        result = 31 * result + (if (isOptional) 1 else 0)
        result = 31 * result + (actualData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "RelationIdTariffAreaProductOption(optionKey=$optionKey, optionSubType=$optionSubType, initialData=$initialData, isFixed=$isFixed, isVisible=$isVisible, isOptional=$isOptional, actualData=$actualData)"
    }
}
