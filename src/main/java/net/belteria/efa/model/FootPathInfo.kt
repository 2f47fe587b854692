/*
 * Serializable value holding a position string, an integer duration and a list of path elements.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when fields are absent.
 */
@Serializable
data class FootPathInfo(
    val position: String = "",
    val duration: Int = 0,
    val footPathElem: List<FootPathElem> = emptyList()
)
