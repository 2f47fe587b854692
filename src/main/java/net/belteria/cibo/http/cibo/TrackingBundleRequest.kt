/*
 * Describes a POST of a tracking Bundle to /App/TrackingBundle, giving the CiCoRequest base the
 * payload and Response serializers, a log tag, and a base URL taken from the configuration's
 * tracking URL.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.http.HTTPMethod
import net.belteria.tracking.Bundle

internal class TrackingBundleRequest(
    bundle: Bundle
) : CiCoRequest<Bundle, TrackingBundleRequest.Response>(bundle) {

    /**
     * Both fields have defaults, so a body without ReturnCode decodes as 0 and one without Error
     * decodes as null.
     */
    @Serializable
    data class Response(
            @SerialName("ReturnCode") val returnCode: Int = 0,
            @SerialName("Error") override val error: ResponseError? = null
    ) : CiCoRequest.Response

    override val responseSerializer: KSerializer<Response>?
        get() = Response.serializer()
    override val payloadSerializer: KSerializer<Bundle>?
        get() = Bundle.serializer()
    override val httpMethod: HTTPMethod = HTTPMethod.POST
    override val endPoint: String = "/App/TrackingBundle"
    override val logTag: String = "TrackingBundleRequest"

    /**
     * trim('/') strips slashes from both ends only, so "/track/" becomes "track".
     */
    override fun baseUrlForConfiguration(config: Configuration): String = config.trackingUrl.trim('/')
}
