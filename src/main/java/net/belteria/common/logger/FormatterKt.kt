/*
 * Evaluates a lazy message to text and returns a failure note if it throws.
 */
@file:JvmName("FormatterKt")

package net.belteria.common.logger

fun (() -> Any?).toStringSafe(): String =
    try {
        "${this()}"
    } catch (e: Exception) {
        "Log message invocation failed: $e"
    }
