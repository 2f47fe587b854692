/*
 * Same settings as ToJsonBuilder; pretty-printing has no effect on a JsonElement, which is a tree
 * rather than text.
 */
package net.belteria.tracking

import kotlinx.serialization.json.JsonBuilder

internal object ToJsonElementBuilder : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            ignoreUnknownKeys = true
            encodeDefaults = false
            prettyPrint = true
        }
    }
}
