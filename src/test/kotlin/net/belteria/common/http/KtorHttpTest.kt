/*
 * Runs the Ktor-based request classes of http.base and http.request against the same item store
 * and its shared StoreState. Requests are addressed in three ways: a base URL plus endPoint, a
 * host plus path, and a full URL. A second local server parses a multipart upload by hand. The
 * last test maps a 401, an error body, a 404 and a refused connection to error codes; here a
 * refused connection yields InternalError.
 */
package net.belteria.common.http

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import net.belteria.common.TestServer
import net.belteria.common.body
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.base.GetRequestKtor
import net.belteria.common.http.base.JsonPostRequestKtor
import net.belteria.common.http.base.MultipartPostRequestKtor
import net.belteria.common.http.client.BelteriaHttpProtocol
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.DeleteHttpRequest
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.common.http.request.JsonPatchHttpRequest
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.common.refusedUrl
import net.belteria.common.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class GetItemsKtor(override val endPoint: String = "items") : GetRequestKtor<Items>() {
    override val logTag = "GetItemsKtor"
    override val responseSerializer = Items.serializer()
}

class PostItemKtor(item: Item) : JsonPostRequestKtor<Item, Items>(item) {
    override val endPoint = "items"
    override val logTag = "PostItemKtor"
    override val payloadSerializer = Item.serializer()
    override val responseSerializer = Items.serializer()
}

/** Posts a name as a multipart form field to /upload. */
class UploadKtor(name: String) : MultipartPostRequestKtor<String, Items>(name) {
    override val endPoint = "upload"
    override val logTag = "UploadKtor"
    /**
     * No serializer is needed because generateBody builds the multipart body itself.
     */
    override val payloadSerializer: KSerializer<String>? = null
    override val responseSerializer = Items.serializer()
    override fun generateBody() = MultiPartFormDataContent(formData { append("name", payload!!) })
}

class GetItemsHttp : GetHttpRequest<Items>() {
    /**
     * The store speaks plain http, so requests addressed by host need the protocol set.
     * PatchItemHttp leaves it unset and is only run with a full URL that carries its own scheme.
     */
    init { httpProtocol = BelteriaHttpProtocol.HTTP }
    override val path = "items"
    override val logTag = "GetItemsHttp"
    override val responseSerializer = Items.serializer()
}

class PostItemHttp(item: Item) : JsonPostHttpRequest<Item, Items>(item) {
    init { httpProtocol = BelteriaHttpProtocol.HTTP }
    override val logTag = "PostItemHttp"
    override val payloadSerializer = Item.serializer()
    override val responseSerializer = Items.serializer()
}

class PatchItemHttp(item: Item) : JsonPatchHttpRequest<Item, Items>(item) {
    override val logTag = "PatchItemHttp"
    override val payloadSerializer = Item.serializer()
    override val responseSerializer = Items.serializer()
}

/**
 * The DELETE has a null payload, and generateBody returns null, so no body is built.
 */
class DeleteItemHttp : DeleteHttpRequest<Item, Items>(null) {
    init { httpProtocol = BelteriaHttpProtocol.HTTP }
    override val logTag = "DeleteItemHttp"
    override val payloadSerializer: KSerializer<Item>? = null
    override val responseSerializer = Items.serializer()
    override fun generateBody(): Any? = null
}

@RunWith(RobolectricTestRunner::class)
class KtorHttpTest {

    @Test
    fun `ktor requests of http base`() = runBlocking {
        StoreState.items.clear()
        itemStore().use { server ->
            assertEquals(listOf(Item(1, "tram")), PostItemKtor(Item(name = "tram")).run(server.url, "secret").data!!.items)
            assertEquals(listOf(Item(1, "tram")), GetItemsKtor().run(fullUrl = "${server.url}/items", accessToken = "secret").data!!.items)
        }
        TestServer { ex ->
            val form = ex.requestHeaders.getFirst("Content-Type").startsWith("multipart/form-data")
            // Takes the text after the blank line of the "name" part, up to the next CRLF. For a
            // non-multipart request, name is null and the reply holds the text null, which fails
            // the assertion.
            val name = ex.body().substringAfter("name=\"name\"").substringAfter("\r\n\r\n").substringBefore("\r\n").takeIf { form }
            ex.respond(200, """{"items":[{"id":7,"name":"$name"}]}""")
        }.use { server ->
            assertEquals(listOf(Item(7, "photo")), UploadKtor("photo").run(server.url, "secret").data!!.items)
        }
    }

    @Test
    fun `ktor request classes by host and path and by full URL`() = runBlocking {
        StoreState.items.clear()
        itemStore().use { server ->
            val auth = BearerTokenAuth("secret")
            // The POST branch only matches the exact path "/items", so the path "/items/" given
            // here reaches the store without its trailing slash.
            val posted = PostItemHttp(Item(name = "tram")).run(server.hostAndPort, "/items/", auth = auth)
            assertNull(posted.error)
            assertEquals(listOf(Item(1, "tram")), posted.data!!.items)
            assertEquals(listOf(Item(1, "bus")), PatchItemHttp(Item(name = "bus")).run("${server.url}/items/1", auth = auth).data!!.items)
            // With only a host, the class's own path "items" is used.
            assertEquals(listOf(Item(1, "bus")), GetItemsHttp().run(host = server.hostAndPort, auth = auth).data!!.items)
            // "items/1" without a leading slash still reaches item 1, as the 204 shows.
            assertEquals(204, DeleteItemHttp().run(server.hostAndPort, "items/1", auth = auth).response!!.statusCode!!.code)
            // The store answers "{}" for an empty list, which decodes to the default empty items.
            assertEquals(listOf<Item>(), GetItemsHttp().run("${server.url}/items", auth = auth).data!!.items)
        }
    }

    @Test
    fun `status, error body and refused connection become CommonErrors`() = runBlocking {
        itemStore().use { server ->
            assertEquals(401, GetItemsKtor().run(server.url, "wrong").error()!!.code)
            // A status of 200 with the error body still becomes AccessTokenExpired.
            assertEquals(CommonErrorCodes.AccessTokenExpired.code, GetItemsKtor("expired").run(server.url, "secret").error()!!.code)
            assertEquals(404, DeleteItemHttp().run("${server.url}/items/9", auth = BearerTokenAuth("secret")).error!!.code)
            val expired = GetItemsHttp().run("${server.url}/expired", auth = BearerTokenAuth("secret"))
            assertEquals(CommonErrorCodes.AccessTokenExpired.code, expired.error!!.code)
        }
        // OkHttp's ConnectException is neither of the library's own network exceptions.
        assertEquals(CommonErrorCodes.InternalError.code, GetItemsKtor().run(refusedUrl(), "x").error()!!.code)
        // Unlike HTTPClient in HttpClientTest, a refused connection here is reported as
        // InternalError, and data stays null.
        val refused: BelteriaHttpResult<Items> = GetItemsHttp().run(refusedUrl())
        assertEquals(CommonErrorCodes.InternalError.code, refused.error!!.code)
        assertTrue(refused.data == null)
    }
}
