/*
 * HTTP request methods: GET, HEAD, POST, PATCH and DELETE.
 */
package net.belteria.common.http

enum class HTTPMethod {
    GET,
    HEAD,
    POST,
    PATCH,
    DELETE,
}
