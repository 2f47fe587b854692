/*
 * Escapes a string for use as a URL parameter through Ktor's encodeURLParameter.
 */
package net.belteria.common.http

import io.ktor.http.encodeURLParameter

fun String.urlEscape(): String = encodeURLParameter()
