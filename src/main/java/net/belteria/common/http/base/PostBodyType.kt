/*
 * The two kinds of POST body: JSON and multipart.
 */
package net.belteria.common.http.base

enum class PostBodyType {
    Json,
    Multipart,
}
