/*
 * Turns shop order, ticket, QR-code and voucher operations into calls on request objects, and
 * reduces each outcome to a Pair of data and error. Each method builds a request payload and runs
 * it against a URL from the backend. The shop calls send the caller's access token; the voucher
 * check sends none. Listing orders and fetching QR codes also read an error carried inside the
 * response body and map certain message IDs to TicketingError codes or let them pass.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderResultRequest
import net.belteria.ticketing.http.shop.ListOrdersRequest
import net.belteria.ticketing.http.shop.QRCodeRequest
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.http.shop.VoucherStatusRequest

/**
 * Every URL comes from backend: shop calls use generateShopUrl and the voucher check uses
 * generateVoucherUrl.
 */
class DefaultShopNetworkProvider(val backend: ShopBackend) : ShopNetworkProvider() {
    override suspend fun requestCreateOrderResult(
        payload: CreateOrderResultPayload,
        accessToken: String
    ): Pair<List<OrderResult>, BelteriaError?> {
        val request = CreateOrderResultRequest(payload = payload)
        val result = request.run(
            fullUrl = backend.generateShopUrl() + "/Shop/CreatOrderResult",
            auth = BearerTokenAuth(accessToken)
        )
        // A missing body yields an empty list, so an empty list with a null error cannot be told
        // apart from a successful call that found no orders.
        return Pair(result.data?.orders ?: emptyList(), result.error)
    }

    override suspend fun requestCreateCiBoOrder(
        payload: CreateCiBoOrderPayload,
        accessToken: String
    ): Pair<CreateCiBoOrderRequest.Response, BelteriaError?> {
        val result = CreateCiBoOrderRequest(
            payload = CreateCiBoOrderRequest.Payload(
                payload.subjectId,
                payload.client,
                payload.paymentId,
                payload.isCanceled.toBoolean()
            )
        ).run(
            fullUrl = backend.generateShopUrl() + "/Shop/CreateCiBoOrder",
            accessToken = accessToken
        )

        // Missing response data is replaced by a Response without error, so callers always get
        // a non-null Response and must check the error half of the pair.
        return Pair(
            result.data ?: CreateCiBoOrderRequest.Response(error = null), result.error()
        )
    }

    override suspend fun createOrders(
        order: List<Order>,
        voucher: Voucher?,
        accessToken: String
    ): Pair<CreateOrderRequest.Response?, BelteriaError?> {
        // The voucher number is sent only when a voucher is given, is not redeemed and has a
        // non-empty number; in every other case an empty string takes its place.
        val result = CreateOrderRequest(
            payload = CreateOrderRequest.Payload(
                order,
                listOf(
                    CommonOption("TicketType", "1")
                ),
                if (voucher != null && voucher.redeemed.not() && voucher.voucherNumber.isNotEmpty()) {
                    voucher.voucherNumber
                } else {
                    ""
                }
            )
        ).run(
            baseUrl = backend.generateShopUrl(),
            accessToken = accessToken
        )
        // An error or a missing body both give a null response, so a non-null first value always
        // comes with a null error.
        return if (result.error() != null || result.data == null) {
            Pair(null, result.error())
        } else {
            Pair(result.data, null)
        }
    }

    override suspend fun requestPurchasedTickets(
        from: DateTime,
        to: DateTime,
        index: Int,
        maxNumber: Int,
        accessToken: String
    ): Pair<List<OrderResult>?, BelteriaError?> {
        val result = ListOrdersRequest(
            payload = ListOrdersRequest.Payload(
                from = from,
                to = to,
                index = index,
                maxNumber = maxNumber,
                0
            )
        ).run(
            baseUrl = backend.generateShopUrl(),
            accessToken = accessToken
        )

        // The body may carry its own error next to the transport error from result.error(), and
        // the branches below weigh both.
        val responseError: ResponseError? = result.data?.error

        logger.debug {
            "ListOrderRequest Belteria Error: ${result.error()} ResponseError: $responseError"
        }

        // A transport error ends the call unless the body error has messageID -1023. For example,
        // a transport error, a body error with messageID -1023 and a present body fall through to
        // the last branch, which returns the listed orders, or an empty list, with no error.
        return if ((result.error() != null && (responseError == null || responseError.messageID != -1023)) || result.data == null) {
            Pair(null, result.error())
        } else if (responseError != null &&
            responseError.messageID != -1023
        ) {
            Pair(
                null,
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = responseError.message
                )
            )
        } else {
            Pair(result.data?.listOrdersResults ?: emptyList(), null)
        }
    }

    /**
     * Sends the QRCodeRequest.
     *
     * On success returns the QR code, or an empty String if the response has none.
     * Otherwise returns an Error.
     */
    override suspend fun requestQRCode(
        id: Long,
        accessToken: String
    ): Pair<String?, BelteriaError?> {
        val result = QRCodeRequest(payload = QRCodeRequest.Payload(id)).run(
            baseUrl = backend.generateShopUrl(),
            accessToken = accessToken
        )

        // Code -1012 in the body is kept apart from other body errors so that it can be reported
        // as a missing ticket.
        val responseError: ResponseError? = result.data?.error

        logger.debug {
            "QRCodeRequest Belteria Error: ${result.error()} ResponseError: $responseError"
        }

        // As with listing orders, a transport error is passed on unless the body error has
        // messageID -1012, in which case the branch below handles it.
        return if ((result.error() != null && (responseError == null || responseError.messageID != -1012)) || result.data == null) {
            Pair(null, result.error())
        } else if (responseError != null) {
            // For example, a body error with messageID -1012 yields NoTicketAvailableWithTheID,
            // even when a transport error was also present. Any other body error seen here had no
            // transport error and yields InternalError.
            if (responseError.messageID == -1012) {
                Pair(
                    null,
                    TicketingError(
                        code = TicketingErrorCodes.NoTicketAvailableWithTheID.code,
                        message = responseError.message
                    )
                )
            } else {
                Pair(
                    null,
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = responseError.message
                    )
                )
            }
        } else {
            result.data?.qrCode?.let {
                Pair(it, null)
            } ?: Pair("", null)
        }
    }

    override suspend fun checkVoucherStatus(voucherCode: String): Pair<Voucher?, BelteriaError?> {
        // The voucher code is placed as written into the URL path, and no access token or auth is
        // passed, unlike the shop calls.
        val result = VoucherStatusRequest().run(
            fullUrl = backend.generateVoucherUrl() + "/GetVoucherStatus/$voucherCode?"
        )

        // As in createOrders, a non-null voucher always comes with a null error.
        return if (result.error() != null || result.data == null) {
            Pair(null, result.error())
        } else {
            Pair(result.data, null)
        }
    }
}
