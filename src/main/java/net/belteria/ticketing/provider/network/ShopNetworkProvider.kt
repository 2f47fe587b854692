/*
 * Declares the shop operations a network layer must provide: listing purchased tickets between two
 * DateTimes, creating orders with an optional voucher, fetching order results, checking a voucher
 * code, fetching a QR code by id, and creating CiBo orders. All are suspend functions, so they
 * must run inside a coroutine. Every one except checkVoucherStatus needs an access token from the
 * caller.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderRequest

/**
 * Each call returns its result paired with a BelteriaError instead of throwing, so callers must check
 * the error half before trusting the value.
 */
@Serializable
abstract class ShopNetworkProvider {
    companion object

    /**
     * Subclasses share this logger, and its name is fixed, so their log lines carry the same tag
     * whatever the concrete class.
     */
    protected val logger: Logger = Logging.logger("ShopNetworkProvider")

    abstract suspend fun requestPurchasedTickets(from: DateTime, to: DateTime, index: Int, maxNumber: Int, accessToken: String): Pair<List<OrderResult>?, BelteriaError?>
    /**
     * The list is non-null even when an error is set, so only the error half shows whether the
     * call succeeded.
     */
    abstract suspend fun requestCreateOrderResult(payload: CreateOrderResultPayload, accessToken: String): Pair<List<OrderResult>, BelteriaError?>
    abstract suspend fun createOrders(order: List<Order>, voucher: Voucher?, accessToken: String): Pair<CreateOrderRequest.Response?, BelteriaError?>
    abstract suspend fun checkVoucherStatus(voucherCode: String): Pair<Voucher?, BelteriaError?>
    abstract suspend fun requestQRCode(id: Long, accessToken: String): Pair<String?, BelteriaError?>
    /**
     * The response is non-null here too, so check the error before reading it.
     */
    abstract suspend fun requestCreateCiBoOrder(payload: CreateCiBoOrderPayload, accessToken: String): Pair<CreateCiBoOrderRequest.Response, BelteriaError?>
}
