/*
 * Builds a message embedding the check-in response's string form, computed only when invoked.
 */
package net.belteria.cibo

import net.belteria.cibo.http.cibo.CheckInRequest

internal class CreateTicketFailureMessage(
    private val checkInData: CheckInRequest.Response,
): () -> String {

    override fun invoke() = "Could not create ticket from CheckInData $checkInData"

}
