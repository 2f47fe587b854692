/*
 * Sends each request as a POST call through the shared client, with a body built by the subclass
 * and a Bearer token. Because the class is sealed, only subclasses in its own module and package,
 * such as the JSON and multipart variants, can extend it.
 */
package net.belteria.common.http.base

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse

sealed class PostRequestKtor<PayloadType, ResponseType : KtorResponse>(
    payload: PayloadType? = null) : RequestKtor<PayloadType, ResponseType>(payload) {

    override val httpMethod: HTTPMethodKtor = HTTPMethodKtor.POST
    protected val bodyType: PostBodyType = PostBodyType.Json

    override suspend fun request(fullUrl: String, accessToken: String): HttpResponse =

        client.post {
            url(fullUrl)
            body = generateBody()
            header("Authorization", "Bearer $accessToken")
        }

    abstract fun generateBody(): Any
}
