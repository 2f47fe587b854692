/*
 * A serializable, optional passenger-details product option whose entered data passes validation
 * when it is absent or when both first and last names are non-empty.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PassengerInfoProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = true,
    override val initialData: Passenger? = null,

) : ProductOption<Passenger>() {
    companion object {
        const val key = "PassengerInfo"
    }

    override var actualData: Passenger? = null

    override fun validate(): Boolean {
        if (actualData == null) {
            return true
        }
        // A null or empty name fails, so a passenger whose firstName is "" is rejected.
        return !actualData?.firstName.isNullOrEmpty() && !actualData?.lastName.isNullOrEmpty();
    }
}
