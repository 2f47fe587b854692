/*
 * Four request methods: GET, POST, DELETE and PATCH.
 */
package net.belteria.common.http.client

enum class BelteriaHttpMethodType {
    GET,
    POST,
    DELETE,
    PATCH,
}
