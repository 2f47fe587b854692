/*
 * Serializable controller and interface version strings; any field missing from the input decodes
 * as empty.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAVersions(
    val controller: String = "",
    val interfaceMax: String = "",
    val interfaceMin: String = ""

)
