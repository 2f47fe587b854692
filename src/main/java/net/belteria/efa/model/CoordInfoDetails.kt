/*
 * Serializable holder for coordinate details; each field has a default, so decoding succeeds when
 * any key is absent.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class CoordInfoDetails(
    var type: String = "",
    var providerID: Int = 0,
    var operatingAreaID: String = "",
    var station: Station? = null
)
