/*
 * Holds a notice record and its nested properties, attachments and affected items, decoded through
 * kotlinx.serialization. Each property has a default, so input that leaves out a field still
 * decodes, filling in an empty string, an empty list, null or -1.
 */
package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Info(
        val additionalText: String = "",
        val affected: Affected? = null,
        val blockingType: String = "",
        val content: String = "",
        val id: String = "",
        val image: String = "",
        val priority: String = "",
        val properties: Info.Properties? = null,
        val providerCode: String = "",
        val subtitle: String = "",
        val timestamps: Timestamps? = null,
        val title: String = "",
        val type: String = "",
        val url: String = "",
        val urlText: String = "",
        val version: String = ""
) {
    /**
     * Prints only id and type in place of the generated form, while the generated equals and
     * hashCode still compare every property.
     */
    override fun toString(): String = "Info(id=$id, type=$type)"

    /**
     * Both link lists share the Attachment shape and default to empty lists, so callers can
     * iterate them without a null check.
     */
    @Serializable
    data class Properties(
            val additionalLinks: List<Info.Attachment> = listOf(),
            val attachments: List<Info.Attachment> = listOf(),
            val disruption: String = "",
            val htmlText: String = "",
            val infoType: String = "",
            val publisher: String = "",
            val smsText: String = "",
            val speechText: String = "",
            val timetableChange: String = "",
            val wapText: String = ""
    )

    /**
     * The id is read from the key "ID", while every other key matches its property name. A missing
     * id or size decodes as -1.
     */
    @Serializable
    data class Attachment(
            @SerialName("ID")
            val id: Int = -1,
            val fileName: String = "",
            val linkTarget: String = "",
            val linkText: String = "",
            val path: String = "",
            val size: Int = -1,
            val subtitle: String = "",
            val type: String = "",
            val url: String = "",
            val virtPath: String = ""
    )

    @Serializable
    data class Affected(
            val lines: List<Transportation> = listOf(),
            val places: List<Location> = listOf(),
            val stops: List<Location> = listOf()
    )
}
