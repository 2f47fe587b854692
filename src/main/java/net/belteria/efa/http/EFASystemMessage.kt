/*
 * Serializable system message in which any field missing from the input decodes to -1 or an empty
 * string.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFASystemMessage(
    val code: Int = -1,
    val module: String = "",
    val type: String = "",
    val subType: String = "",
    val error: String = "",
    val text: String = ""

)
