/*
 * Holds one key/value string pair, serialized under the names "Key" and "Value".
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class CommonOption(@SerialName("Key") val key: String, @SerialName("Value") val value: String)
