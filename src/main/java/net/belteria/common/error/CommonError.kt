/*
 * Serializable error that holds a code and a message under a fixed tag, encoded to JSON by the
 * shared jsonCommonParser.
 */
package net.belteria.common.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonCommonParser

@Serializable
class CommonError(
    override val code: Int,
    override val message: String,
) : BelteriaError() {
    /**
     * Forces tag into the output.
     */
    @Required
    override val tag = "net.belteria.common"

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }
}
