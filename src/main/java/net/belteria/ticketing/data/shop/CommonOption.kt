/*
 * Serializable string key-value pair whose JSON field names match its properties.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(
    val key: String,
    val value: String,
)
