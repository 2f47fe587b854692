/*
 * Scheme choice between plain HTTP and HTTPS.
 */
package net.belteria.common.http.client

enum class BelteriaHttpProtocol {
    HTTP,
    HTTPS,
}
