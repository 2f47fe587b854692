/*
 * Describes an error reply whose three fields are read from capitalized keys such as "MessageID".
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so an absent MessageID leaves messageID at -1.
 */
@Serializable
data class ResponseError(
  @SerialName("Subject") val subject: String = "",
  @SerialName("Message") val message: String = "",
  @SerialName("MessageID") val messageID: Int = -1
)
