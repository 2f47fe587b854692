/*
 * Defines a GET request that fetches a customer's payment information for one payment provider.
 * The endpoint, HTTP method and serializers are supplied to CiCoRequest. No body is sent, so the
 * payload type is Unit. The reply decodes into Response, which wraps a single PaymentData whose
 * payment method arrives as an integer and is mapped onto PaymentMethod.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.HTTPMethod

internal class UserPaymentInformationRequest (
    paymentProvider: String
) : CiCoRequest<Unit, UserPaymentInformationRequest.Response>() {
    override val logTag = "UserPaymentInformationRequest"
    override val httpMethod = HTTPMethod.GET
    /**
     * The provider string goes straight into the path, so "PayPal" yields "/Customer/Info/PayPal".
     */
    override val endPoint = "/Customer/Info/$paymentProvider"
    override val responseSerializer = Response.serializer()
    /**
     * Null because a GET carries no body, which matches the Unit payload type.
     */
    override val payloadSerializer = null

    /**
     * Status, StatusDate and Balance have no defaults, so decoding fails if any is absent.
     * PaymentMethod and PaymentMethodLabel fall back to null when missing.
     */
    @kotlinx.serialization.Serializable
    data class PaymentData (
        @SerialName("Status")
        val status: Int,
        @SerialName("StatusDate")
        val statusDate: String,
        @SerialName("Balance")
        val balance: Double,
        @SerialName("PaymentMethod")
        @Serializable(PaymentMethodSerializer::class)
        val paymentMethod: PaymentMethod? = null,
        @SerialName("PaymentMethodLabel")
        val paymentMethodLabel: String? = null
    ) {
        /**
         * The wire value is the declaration position, not key, so reordering or inserting
         * constants changes the decoding. For example, 0 is Unspecified and 9 is PayPal.
         */
        enum class PaymentMethod(
            val key: String
        ) {
            Unspecified("Unspecified"),
            PostPay("PostPay"),
            PrePay("PrePay"),
            CreditCard("CreditCard"),
            PassThroughCreditcard("PassThroughCreditcard"),
            Paydirekt("Paydirekt"),
            EpsBankTransfer("EpsBankTransfer"),
            Giropay("Giropay"),
            Sofortueberweisung("Sofortueberweisung"),
            PayPal("PayPal"),
            MobileNetworkOperatorInvoice("MobileNetworkOperatorInvoice"),
            ApplePay("ApplePay"),
            GooglePay("GooglePay"),
            AmazonPay("AmazonPay");
        }

        // Transmits the payment method as its ordinal; unknown values map to Unspecified.
        private class PaymentMethodSerializer: KSerializer<PaymentMethod> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): PaymentMethod {
                val decodedInt = Int.serializer().deserialize(decoder)
                // A value such as 14 or -1 matches no ordinal and becomes Unspecified. Non-integer
                // input still fails inside the Int deserializer.
                return (PaymentMethod.values().find { it.ordinal == decodedInt } ?: PaymentMethod.Unspecified)
            }

            override fun serialize(encoder: Encoder, value: PaymentMethod) {
                Int.serializer().serialize(encoder, value.ordinal)
            }

        }
    }

    @kotlinx.serialization.Serializable
    data class Response(
        @SerialName("PaymentData")
        val paymentData: PaymentData
    ) : CiCoRequest.Response {
        /**
         * Starts as null and can be changed only from inside Response.
         */
        override var error: ResponseError? = null
            private set
    }
}
