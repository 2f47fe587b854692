package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * One step of a foot path, e.g. a stair or escalator; level says the direction (UP, DOWN, LEVEL)
 * and levelFrom/levelTo the floors.
 */
@Serializable
data class FootPathElem(
    val description: String = "",
    val type: String = "",
    val level: String = "",
    val levelFrom: Int = 0,
    val levelTo: Int = 0,
    val origin: Point? = null,
    val destination: Point? = null
) {
    /**
     * Every field has a default, so a step or point that lacks a key still decodes, with 0 or ""
     * in that field.
     */
    @Serializable
    data class Point(
        val area: Int = 0,
        val georef: String = "",
        val platform: Int = 0,
        val location: Location? = null
    )
}
