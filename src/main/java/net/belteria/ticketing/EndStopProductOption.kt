/*
 * A ProductOption whose value is a TicketStop, carrying a string-map filter and counting as valid
 * only once a stop with a non-empty id is assigned.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.util.StringMapSerializer

@Serializable
data class EndStopProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val initialData: TicketStop? = null,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    @Serializable(with = StringMapSerializer::class)
    var filter: Map<String, String> = emptyMap(),
) : ProductOption<TicketStop>() {

    /**
     * Starts null even when initialData is set, so validate returns false until a stop is
     * assigned.
     */
    override var actualData: TicketStop? = null

    override fun validate(): Boolean {
        if (actualData == null) {
            return false
        }
        // A stop whose id is null or "" gives false.
        return !actualData?.id.isNullOrEmpty()
    }

    companion object {
        /**
         * Default for optionKey when none is passed to the constructor.
         */
        const val key = "EndStop"
    }
}
