/*
 * Serializable base for validation errors carrying a title and description; toJson encodes any
 * subclass through the shared ticketing parser. ProductIsCorrupted defaults both fields to empty
 * strings, and its fromJson decodes that type and returns null on any failure.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The ticketing parser, whose module registers the ValidationError subclasses.
 */
private val json = jsonTicketingParser

@Serializable
abstract class ValidationError {
    fun toJson(): String {
        return json.encodeToString(this)
    }
    abstract val title: String
    abstract val description: String

    @Serializable
    class ProductIsCorrupted (
        override val title: String = "",
        override val description: String = ""
    ) : ValidationError() {
        companion object {
            fun fromJson(str: String): ValidationError? {
                try {
                    return json.decodeFromString<ProductIsCorrupted>(str)
                } catch (e: Throwable) {}
                return null
            }
        }
    }
}
