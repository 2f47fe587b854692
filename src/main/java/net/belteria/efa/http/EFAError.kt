/*
 * Serializable error payload whose fields default when absent from the input.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAError(
    val message: String = "",
    val versions: EFAVersions? = null
)
