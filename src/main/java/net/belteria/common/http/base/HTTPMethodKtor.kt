/*
 * Request methods with just two choices: GET and POST.
 */
package net.belteria.common.http.base

enum class HTTPMethodKtor {
    GET,
    POST,
}
