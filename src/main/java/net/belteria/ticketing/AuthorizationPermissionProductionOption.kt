/*
 * Defines a serializable product option holding a ticket entitlement, which passes validation once
 * an actual entitlement is set.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.personalization.TicketEntitlement

@Serializable
data class AuthorizationPermissionProductionOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: TicketEntitlement? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: TicketEntitlement? = null
) : ProductOption<TicketEntitlement>() {
    override fun validate(): Boolean {
        // Only presence is checked, and initialData is ignored, so a default-built option fails
        // until actualData is assigned.
        return actualData != null
    }

    companion object {
        /**
         * Serves as the default optionKey.
         */
        const val key = "AuthorizationPermission"
    }
}
