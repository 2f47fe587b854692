/*
 * Exercises the request classes of http.base and the lower-level HTTPClient against an item store
 * served by TestServer. The store keeps its list in StoreState, so each test clears it first, and
 * the requests of one test build on each other: POST creates item 1, PATCH renames it, GET reads
 * it and DELETE removes it. The error cases check how a status, an error body and a refused
 * connection become error codes.
 */
package net.belteria.common.http

import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.TestServer
import net.belteria.common.body
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.base.DeleteRequest
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.PatchRequest
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.refusedUrl
import net.belteria.common.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * id defaults to 0 so a posted item can leave it out; the store replaces it.
 */
@Serializable
data class Item(val id: Int = 0, val name: String)

@Serializable
data class Items(val items: List<Item> = listOf(), override val error: ResponseError? = null) : Request.Response, net.belteria.common.http.base.KtorResponse

/**
 * A small item store behind a bearer token: GET/POST /items, PATCH/DELETE /items/{id}; /expired
 * answers with an error body.
 */
fun itemStore(token: String = "secret") = TestServer { ex ->
    val items = StoreState.items
    val json = Json { ignoreUnknownKeys = true }
    // substringAfter yields "" when "/items/" is absent, so "/items" and non-numeric tails give a
    // null id.
    val id = ex.requestURI.path.substringAfter("/items/", "").toIntOrNull()
    when {
        // The token is checked before anything else, so any path with a wrong token answers 401.
        ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> ex.respond(401, "")
        ex.requestURI.path == "/expired" ->
            ex.respond(200, """{"error":{"Subject":"Shop","Message":"token expired","MessageID":10}}""")
        ex.requestMethod == "GET" && ex.requestURI.path == "/items" -> ex.respond(200, json.encodeToString(Items.serializer(), Items(items)))
        ex.requestMethod == "POST" && ex.requestURI.path == "/items" -> {
            // The new id is the highest existing id plus one: 1 for an empty store, 3 after ids 1
            // and 2.
            items += json.decodeFromString(Item.serializer(), ex.body()).copy(id = (items.maxOfOrNull { it.id } ?: 0) + 1)
            ex.respond(201, json.encodeToString(Items.serializer(), Items(items)))
        }
        // A null or unknown id matches no item and falls through to 404.
        ex.requestMethod == "PATCH" && items.any { it.id == id } -> {
            val name = json.decodeFromString(Item.serializer(), ex.body()).name
            items.replaceAll { if (it.id == id) it.copy(name = name) else it }
            ex.respond(200, json.encodeToString(Items.serializer(), Items(items)))
        }
        // removeIf both deletes and decides the branch; a missing id returns false and reaches
        // 404.
        ex.requestMethod == "DELETE" && items.removeIf { it.id == id } -> ex.respond(204, "")
        else -> ex.respond(404, "")
    }
}

/**
 * Every server made by itemStore reads this list on each request, so state carries across servers
 * and tests in the JVM, including KtorHttpTest.
 */
object StoreState {
    val items = mutableListOf<Item>()
}

class GetItems(override val endPoint: String = "items") : GetRequest<Items>() {
    override val logTag = "GetItems"
    override val responseSerializer = Items.serializer()
}

class PostItem(item: Item) : PostRequest<Item, Items>(item) {
    override val endPoint = "items"
    override val logTag = "PostItem"
    override val payloadSerializer = Item.serializer()
    override val responseSerializer = Items.serializer()
}

class PatchItem(id: Int, item: Item) : PatchRequest<Item, Items>(item) {
    override val endPoint = "items/$id"
    override val logTag = "PatchItem"
    override val payloadSerializer = Item.serializer()
    override val responseSerializer = Items.serializer()
}

class DeleteItem(id: Int) : DeleteRequest<Items>() {
    override val endPoint = "items/$id"
    override val logTag = "DeleteItem"
    override val responseSerializer: KSerializer<Items> = Items.serializer()
}

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {

    /**
     * install guards itself with a system property, because URL.setURLStreamHandlerFactory may be
     * set only once per JVM and each test creates a new instance.
     */
    init {
        // Android's HttpURLConnection (which knows PATCH) instead of the JDK's.
        net.belteria.common.AndroidUrlConnection.install()
    }

    @Test
    fun `typed JSON requests with a bearer token`() = runBlocking {
        StoreState.items.clear()
        itemStore().use { server ->
            val posted = PostItem(Item(name = "tram")).run(server.url, "secret")
            assertNull(posted.error())
            assertEquals(HTTPStatusCode.Created, posted.response!!.statusCode)
            assertEquals(listOf(Item(1, "tram")), posted.data!!.items)
            assertEquals(listOf(Item(1, "bus")), PatchItem(1, Item(name = "bus")).run(server.url, "secret").data!!.items)
            // The item comes back, so endPoint was not added to fullUrl; /items/items would have
            // answered 404.
            assertEquals(listOf(Item(1, "bus")), GetItems().run(fullUrl = "${server.url}/items", accessToken = "secret").data!!.items)
            val deleted = DeleteItem(1).run(server.url + "/", "secret")
            assertEquals(HTTPStatusCode.No_Content, deleted.response!!.statusCode)
            // A 204 carries no body, so there is nothing to parse into data.
            assertNull(deleted.data)

            val response = HTTPClient().runAsync(HTTPRequest("${server.url}/items", method = HTTPMethod.GET).apply {
                headers[HTTPHeaders.authorization] = "Bearer secret"
            })
            // The store is empty again, and Items with its default empty list and null error
            // encodes to "{}", because Json leaves out default values unless encodeDefaults is
            // set.
            assertEquals("{}", response.body!!.decodeToString())
        }
    }

    @Test
    fun `status, error body and refused connection become CommonErrors`() = runBlocking {
        itemStore().use { server ->
            assertEquals(401, GetItems().run(server.url, "wrong").error()!!.code)
            assertEquals(404, DeleteItem(99).run(server.url, "secret").error()!!.code)
            // The error body with MessageID 10 must map to AccessTokenExpired, and the message
            // joins Subject and Message as "Shop: token expired".
            val expired = GetItems("expired").run(server.url, "secret").error()!!
            assertEquals(CommonErrorCodes.AccessTokenExpired.code, expired.code)
            assertEquals("Shop: token expired", expired.message)
        }
        // A refused connection has no status at all and is reported as NoInternetConnection.
        val refused = GetItems().run(refusedUrl(), "secret")
        assertEquals(CommonErrorCodes.NoInternetConnection.code, refused.error()!!.code)
    }

    @Test
    fun `HTTPClient sends a body with a fixed length and rejects a GET body`() = runBlocking {
        TestServer { ex -> ex.respond(200, "${ex.requestMethod} ${ex.requestHeaders.getFirst("Content-Length")} ${ex.body()}") }.use { server ->
            val response = HTTPClient().runAsync(HTTPRequest(server.url, method = HTTPMethod.POST, body = "abc".encodeToByteArray()))
            // Content-Length 3 shows the body went with a fixed length, not chunked.
            assertEquals("POST 3 abc", response.body!!.decodeToString())
            // This request has a body but no method given, and running it must throw
            // IllegalStateException.
            val error = runCatching { HTTPClient().runAsync(HTTPRequest(server.url, body = "abc".encodeToByteArray())) }.exceptionOrNull()
            assertEquals(IllegalStateException::class, error!!::class)
        }
        // Confirms that the handler factory from init is in effect for plain http URLs.
        assertEquals(true, URL("http://127.0.0.1/").openConnection().javaClass.name.startsWith("com.android"))
    }
}
