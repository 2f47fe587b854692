/*
 * Same Json settings as ToJsonBuilder but without pretty-printing, so the output stays compact.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object ToJsonCompactBuilder : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }
}
