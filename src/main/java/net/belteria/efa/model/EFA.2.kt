package net.belteria.efa.model

import net.belteria.common.http.URLBuilder
import net.belteria.common.http.URLProtocol

/**
 * Path and request name are joined with "/", e.g. "/api" and "trip" give "/api/trip". A path
 * ending in "/" gives a doubled slash.
 */
fun URLBuilder.Companion.FromEfa(efa: EFA, requestName: String) =
    URLBuilder(
        protocol = URLProtocol.createOrDefault(efa.protocol),
        host = efa.host,
        port = efa.port,
        user = efa.usename,
        password = efa.password,
        encodedPath = efa.path + "/"+ requestName)
