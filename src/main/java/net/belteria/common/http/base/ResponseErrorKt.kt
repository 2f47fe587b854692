/*
 * Provides a package-internal Json instance that omits default-valued properties when encoding.
 */
@file:JvmName("ResponseErrorKt")

package net.belteria.common.http.base

import kotlinx.serialization.json.Json

internal val json = Json { encodeDefaults = false }
