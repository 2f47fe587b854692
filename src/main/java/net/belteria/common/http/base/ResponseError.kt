/*
 * Holds a server error body with capitalized JSON keys and converts it to RequestError or
 * CommonError. Both carry "subject: message" text and a code looked up from messageID.
 */
package net.belteria.common.http.base

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.error.CommonError

@Serializable
data class ResponseError(
    @SerialName("Subject") val subject: String,
    @SerialName("Message") val message: String,
    @SerialName("MessageID") val messageID: Int
) {

    fun toRequestError() : RequestError = RequestError(
        code = ErrorCodes.fromInt(messageID),
        message = "$subject: $message"
    )

    fun toCommonError() : CommonError = CommonError(
        code = ErrorCodes.fromInt(messageID).code,
        message = "$subject: $message"
    )
}
