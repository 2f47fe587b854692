/*
 * Holds a transportation record decoded with kotlinx.serialization, with nested product, operator
 * and properties types. Every field has a default, so a missing key decodes to an empty string,
 * -1, 0, false or null instead of failing.
 */
package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Transportation(
    val id: String = "",
    val description: String = "",
    val disassembledName: String = "",
    val name: String = "",
    val number: String = "",
    val operator: Operator? = null,
    val product: Product? = null,
    val properties: Properties? = null,
    val origin: Location? = null,
    val destination: Location? = null

) {
    /**
     * Prints only id, name, product, origin and destination, so the other fields never show in
     * logs.
     */
    override fun toString(): String {
        return "Transportation(id=$id, name=$name, product=$product, origin=$origin, destination=$destination)"
    }

    /**
     * The JSON key "class" is a Kotlin keyword, so it is mapped onto cls through SerialName.
     */
    @Serializable
    data class Product(
        val id: Int = -1,
        @SerialName("class")
        val cls: Int = -1,
        val name: String = "",
        val iconId: Int = -1
    )
    @Serializable
    data class Operator(
        val id: String = "",
        val name: String = "",
        val code: String = ""
    )
    /**
     * The flags default to false and tripCode to 0 when the keys are absent.
     */
    @Serializable
    data class Properties(
        val trainName: String = "",
        val trainType: String = "",
        val isTTB: Boolean = false,
        val isSTT: Boolean = false,
        val isROP : Boolean = false,
        val tripCode: Int = 0,
        val validity: TimePeriod? = null,
        val version: String = "",
        val specialFares: String = "",
        val lineDisplay: String = ""
    )
}
