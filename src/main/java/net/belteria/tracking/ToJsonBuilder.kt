/*
 * Configures Json to skip unknown keys when decoding, leave out default values and pretty-print.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object ToJsonBuilder : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            ignoreUnknownKeys = true
            encodeDefaults = false
            prettyPrint = true
        }
    }
}
