/*
 * Sends one image as a multipart POST to the TicketEntitlement endpoint and decodes the ids the
 * service returns. The constructor hands the raw bytes to the base request class. generateBody
 * wraps those bytes into a single form part. ResponseSerializer reads the reply, a bare list of
 * longs, straight into Response.
 */
package net.belteria.ticketing.http.personalization

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.base.KtorResponse
import net.belteria.common.http.base.MultipartPostRequestKtor
import net.belteria.common.http.base.ResponseError

class UploadTicketEntitlementImageRequest(payload: ByteArray): MultipartPostRequestKtor<ByteArray, UploadTicketEntitlementImageRequest.Response>(payload) {
    override val endPoint: String = "TicketEntitlement"

    override val logTag: String = "UploadTicketEntitlementImageRequest"


    override val payloadSerializer: KSerializer<ByteArray>?
        get() = ByteArraySerializer()

    override val responseSerializer: KSerializer<UploadTicketEntitlementImageRequest.Response>
        get() = UploadTicketEntitlementImageRequest.Response.serializer()

    override fun generateBody(): MultiPartFormDataContent {

        val body = MultiPartFormDataContent(formData {

            // The part goes out under the form field name Files, with a fixed filename in its
            // Content-Disposition header.
            appendInput("Files", Headers.build {
                append(
                    HttpHeaders.ContentDisposition,
                    "filename=testt.png"
                )
            }) {
                // The block supplies the part's bytes by writing the whole payload into a new
                // packet; the non-null assertion throws if the base class's payload is null.
                buildPacket {
                    writeFully(payload!!)
                }
            }

        })

        return body
    }

    data class Response(val uploadId: List<Long>) : KtorResponse {
        companion object {
            // The class carries no @Serializable, whose generated serializer() would clash with this one.
            fun serializer(): KSerializer<Response> = ResponseSerializer
        }

        /**
         * This is always null, because the reply is only a list and has no field that could carry
         * an error.
         */
        override val error: ResponseError? = null
    }

    // The service answers with a bare list of upload ids.
    object ResponseSerializer : KSerializer<Response> {

        /**
         * The descriptor is built as a class, but serialize and deserialize skip it and call a
         * list-of-longs serializer directly, so a reply of [4, 9] becomes Response(listOf(4, 9))
         * and [] becomes an empty list.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
            serialName = "TicketEntitlementResultList",
        )

        override fun serialize(encoder: Encoder, value: Response) {
            ListSerializer(Long.serializer()).serialize(encoder, value.uploadId)
        }

        override fun deserialize(decoder: Decoder): Response {
            val uploadIds = ListSerializer(Long.serializer()).deserialize(decoder)
            return Response(uploadIds)
        }
    }
}
