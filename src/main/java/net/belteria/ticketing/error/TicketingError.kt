/*
 * Serializable general ticketing error whose JSON holds the code, the message and a fixed tag.
 */
package net.belteria.ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

@Serializable
class TicketingError(
    override val code: Int,
    override val message: String
) : BelteriaError() {
    @Required
    override val tag: String = "net.belteria.ticketing"

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }
}
