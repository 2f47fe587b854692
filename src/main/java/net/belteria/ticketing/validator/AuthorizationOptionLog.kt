/*
 * Builds a log message, producing the option's text only when the logger invokes it; a missing
 * option prints as null.
 */
package net.belteria.ticketing.validator

import net.belteria.ticketing.AuthorizationPermissionProductionOption

internal class AuthorizationOptionLog(
    private val authorizationOption: AuthorizationPermissionProductionOption?,
) : () -> Any? {

    override fun invoke(): Any = "Does it have AuthPermissionOption: $authorizationOption"
}
