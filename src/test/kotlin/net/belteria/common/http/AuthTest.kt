/*
 * Checks JWT parsing and the OAuth2 token request. A local server accepts only a form-encoded
 * authorization_code grant with the expected code, and it echoes client_id and scope into the
 * token it returns, so the test can see what was sent.
 */
package net.belteria.common.http

import kotlinx.coroutines.runBlocking
import net.belteria.common.TestServer
import net.belteria.common.body
import net.belteria.common.http.jwt.JWT
import net.belteria.common.http.oauth2.TokenRequestGenerator
import net.belteria.common.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Test
    fun `JWT parse reads header and payload of a base64url token`() {
        // Unpadded base64url; the payload holds a '-' and an unknown claim.
        val jwt = JWT.parse(
            "eyJhbGciOiAiUlMyNTYiLCAia2lkIjogImsxIiwgInR5cCI6ICJKV1QifQ." +
                "eyJleHAiOiAxNzAwMDAwMDAwLCAiaXNzIjogImJlbHRlcmlhIiwgImF1ZCI6IFsiYXBwIl0sICJzdWIiOiAidXNlcj8-PiIsICJleHRyYSI6IDF9.sig"
        )
        assertEquals(JWT.Header(alg = "RS256", kid = "k1", typ = "JWT"), jwt.header)
        // Comparing with a Payload built from four fields shows that the unknown claim is dropped
        // rather than making parsing fail.
        assertEquals(JWT.Payload(exp = 1700000000, iss = "belteria", aud = listOf("app"), sub = "user?>>"), jwt.payload)
    }

    @Test
    fun `token request is sent form-encoded and its answer parsed`() = runBlocking {
        TestServer { ex ->
            val form = ex.body().split("&").associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            when {
                // Content type is checked before the form, so a body of any other type gets 415
                // whatever it holds.
                ex.requestHeaders.getFirst("Content-Type") != "application/x-www-form-urlencoded" -> ex.respond(415, "")
                form["grant_type"] == "authorization_code" && form["code"] == "c 1" ->
                    ex.respond(200, """{"access_token":"at-${form["client_id"]}","expires_in":3600,"token_type":"Bearer","scope":"${form["scope"]}","x":1}""")
                else -> ex.respond(400, """{"error":"invalid_grant"}""")
            }
        }.use { server ->
            val payload = TokenRequestGenerator.Payload("app", null, "authorization_code", "c 1", "openid", "app://back")
            assertEquals("client_id=app&grant_type=authorization_code&code=c%201&scope=openid&redirect_uri=app%3A%2F%2Fback", payload.toByteArray().decodeToString())
            val generator = TokenRequestGenerator("${server.url}/token", payload)
            val response = generator.parseResponse(HTTPClient().runAsync(generator.getRequest()))
            // The extra "x" field of the answer is ignored.
            assertEquals(TokenRequestGenerator.Response("at-app", 3600, "Bearer", "openid"), response)

            val refused = TokenRequestGenerator("${server.url}/token", payload.copy(code = "old"))
            // Code "old" gets a 400 with an error body, which parseResponse turns into null.
            assertNull(refused.parseResponse(HTTPClient().runAsync(refused.getRequest())))
        }
    }
}
