/*
 * Contract each Ktor response type must meet: it exposes an optional error.
 */
package net.belteria.common.http.base

interface KtorResponse {
    val error: ResponseError?
}
