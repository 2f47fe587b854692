/*
 * Function object returning the fixed text stating that the user is not logged in.
 */
package net.belteria.cibo

internal object UserNotLoggedInMessage : () -> Any {
    override fun invoke() = "user is not logged in"
}
