/*
 * Returns the fixed text stating that the user is not checked in.
 */
package net.belteria.cibo

internal object UserNotCheckedInMessage : () -> String {

    override fun invoke() = "User is not checked in."
}
