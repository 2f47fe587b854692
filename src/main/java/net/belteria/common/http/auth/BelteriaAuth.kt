package net.belteria.common.http.auth

/**
 * Credentials for a request; KtorHttpClient sends a [BearerTokenAuth] as Authorization header.
 */
abstract class BelteriaAuth
