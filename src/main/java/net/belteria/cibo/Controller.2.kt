package net.belteria.cibo

import kotlinx.serialization.json.Json

import net.belteria.common.util.jsonNonstrict

/**
 * Shared non-strict Json instance for encoding and decoding in this package.
 */
internal val json: Json = jsonNonstrict
