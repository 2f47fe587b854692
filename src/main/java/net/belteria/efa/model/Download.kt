/*
 * Serializable read-only download description whose fields fall back to empty or zero when their
 * keys are absent.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Download(
    val type: String = "",
    val url: String = "",
    val size: Int = 0
)
