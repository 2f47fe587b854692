/*
 * Defines a GET request that fetches the user's payment provider entries. The response decodes an
 * OData envelope whose "value" array becomes a list of PaymentProvider records, each with its
 * linked Provider nested inside. PaymentMethod is read and written as an integer by a custom
 * serializer. The request sends no body.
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

class UserPaymentProviderRequest : CiCoRequest<Unit, UserPaymentProviderRequest.Response>() {

	@Serializable
	data class Response(
		@SerialName("@odata.context") val context: String,
		@SerialName("value") val paymentProvider: List<PaymentProvider>
	) : CiCoRequest.Response {
		override val error: ResponseError? = null
	}

	@Serializable
	data class PaymentProvider(
		@SerialName("ID") val id: Long,
		@SerialName("UserID") val userId: Long,
		@SerialName("PaymentProviderID") val paymentProviderId: Long,
		@SerialName("Key") val key: String,
		@SerialName("KeyVerified") val keyVerified: Boolean,
		@SerialName("Status") val status: Int,
		@Serializable(with = PaymentMethodSerializer::class)
		@SerialName("PaymentMethod") val paymentMethod: PaymentMethod,
		@SerialName("Active") val active: Boolean,
		@SerialName("PaymentProvider") val paymentProvider: Provider
	) {
		/**
		 * Declaration order is the wire format: the serializer matches integers by ordinal, so
		 * reordering or inserting entries changes how every stored value decodes.
		 */
		enum class PaymentMethod {
			Unspecified,
			PostPay,
			PrePay,
			CreditCard,
			PassThroughCreditcard,
			Paydirekt,
			EpsBankTransfer,
			Giropay,
			Sofortueberweisung,
			PayPal,
			MobileNetworkOperatorInvoice,
			ApplePay,
			GooglePay,
			AmazonPay,
			Logpay
		}

		@Serializable
		data class Provider(
			@SerialName("ID") val id: Long,
			@SerialName("Name") val name: String,
			@SerialName("Description") val description: String?,
			@SerialName("Active") val active: Boolean
		)

		// Payment methods travel as their ordinal; unknown values map to Unspecified.
		private class PaymentMethodSerializer : KSerializer<PaymentMethod> {
			override val descriptor: SerialDescriptor =
				PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

			/**
			 * Example: 9 decodes to PayPal, while 15 or -1 match no ordinal and fall back to
			 * Unspecified.
			 */
			override fun deserialize(decoder: Decoder): PaymentMethod =
				Int.serializer().deserialize(decoder).let { int ->
					PaymentMethod.values().firstOrNull { it.ordinal == int }
						?: PaymentMethod.Unspecified
				}

			override fun serialize(encoder: Encoder, value: PaymentMethod) {
				// Writes the ordinal, so Unspecified writes 0, and round trips are stable only for
				// known values.
				Int.serializer().serialize(encoder, value.ordinal)
			}
		}
	}

	override val logTag = "UserPaymentProviderRequest"
	/**
	 * The backslash keeps the literal `$expand` query. That query makes the service inline each
	 * Provider. PaymentProvider is non-nullable with no default, so decoding needs that nested
	 * object.
	 */
	override val endPoint = "/OData/UserPaymentProvider?\$expand=PaymentProvider"
	override val httpMethod = HTTPMethod.GET
	override val responseSerializer = Response.serializer()
	/**
	 * Null because the payload type is Unit, so the GET carries no body.
	 */
	override val payloadSerializer: KSerializer<Unit>? = null
}
