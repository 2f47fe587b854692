package net.belteria.efa.model

import kotlinx.serialization.json.Json

/**
 * Properties still equal to their defaults are left out of encoded JSON.
 */
private val json = Json {
    encodeDefaults = false
}
