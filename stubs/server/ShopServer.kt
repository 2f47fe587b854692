/*
 * Stand-in for the ticket shop backend (`{baseUrl}/{shopDir}/Shop/…` and
 * `{baseUrl}/{voucherDir}/GetVoucherStatus/{code}`), a ticketing and billing service which can't be
 * had here. It builds its answers from the requests the shop client of net.belteria.ticketing
 * sends (the shapes of its http/shop request classes) and keeps orders and vouchers in memory.
 * Being billing, it answers every order unpaid (a non-empty RedirectUrl to its payment page)
 * unless the test's own call [ShopServer.markPaid] has set the order paid, or a voucher added by
 * [ShopServer.addVoucher] covers the whole order. Application errors come as
 * `{"Error": {"Subject", "Message", "MessageID"}}`, a missing bearer token as HTTP 401.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * A local shop backend on 127.0.0.1 and a free port. Hand `ShopBackend(key, baseAddress, voucherDir,
 * shopDir)` to the code.
 */
class ShopServer(
    val shopDir: String = "shop",
    val voucherDir: String = "voucher",
) {
    private class Ticket(val id: Long, val detailId: Long, val purchase: JsonObject)

    private class StoredOrder(
        val id: Long,
        val paymentId: String,
        val customer: String,
        val bookingDate: Instant,
        val price: Double,
        val purchase: JsonObject,
        val ticket: Ticket,
        var paid: Boolean = false,
        var canceled: Boolean = false,
    )

    private class CiBoOrder(val id: Long, val subjectId: String, var paid: Boolean = false, var canceled: Boolean = false)

    private class StoredVoucher(val number: String, val totalPrice: Double, var usedPrice: Double, val vatRate: Double, val clientId: String, var lastModified: Instant)

    private val orders = mutableMapOf<Long, StoredOrder>()
    private val ciBoOrders = mutableMapOf<String, CiBoOrder>()
    private val vouchers = mutableMapOf<String, StoredVoucher>()
    private var nextId = 1000L

    private var server: HttpServer? = null

    /** `http://127.0.0.1:{port}`, once started. */
    val baseAddress: String get() = "http://127.0.0.1:${port}"

    val port: Int get() = server?.address?.port ?: error("not started")

    fun start(): ShopServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // region the test's own calls

    /** Sets an order paid, as the payment provider would after the redirect; false if unknown. */
    @Synchronized
    fun markPaid(orderId: Long): Boolean {
        orders[orderId]?.let { it.paid = true; return true }
        ciBoOrders.values.firstOrNull { it.id == orderId }?.let { it.paid = true; return true }
        return false
    }

    /** The payment that a created order waits for (the `PaymentID` of its redirect URL). */
    @Synchronized
    fun paymentIdOf(orderId: Long): String? = orders[orderId]?.paymentId

    /** A voucher of [totalPrice] (its [usedPrice] already spent) that orders may be paid with. */
    @Synchronized
    fun addVoucher(number: String, totalPrice: Double, usedPrice: Double = 0.0, vatRate: Double = 19.0, clientId: String = "") {
        vouchers[number] = StoredVoucher(number, totalPrice, usedPrice, vatRate, clientId, Instant.now())
    }

    // endregion

    // region requests

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        try {
            when {
                path.contains("/$voucherDir/GetVoucherStatus/") && exchange.requestMethod == "GET" ->
                    voucherStatus(exchange, URLDecoder.decode(path.substringAfterLast("/GetVoucherStatus/"), "UTF-8"))
                path.endsWith("/$shopDir/Payment") -> paymentPage(exchange)
                path.contains("/$shopDir/Shop/") && exchange.requestMethod == "POST" -> {
                    val token = StubHttp.bearerToken(exchange)
                    if (token == null) {
                        StubHttp.respond(exchange, 401, "")
                        return
                    }
                    val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                    when (path.substringAfterLast("/Shop/")) {
                        "CreateOrder" -> StubHttp.respondJson(exchange, createOrder(token, body))
                        "CreatOrderResult" -> StubHttp.respondJson(exchange, createOrderResult(token, body))
                        "ListOrders" -> StubHttp.respondJson(exchange, listOrders(token, body))
                        "QRCode" -> StubHttp.respondJson(exchange, qrCode(token, body))
                        "CreateCiBoOrder" -> StubHttp.respondJson(exchange, createCiBoOrder(body))
                        else -> StubHttp.respond(exchange, 404, "")
                    }
                }
                else -> StubHttp.respond(exchange, 404, "")
            }
        } catch (e: IllegalArgumentException) {
            // unreadable JSON or a field of the wrong type
            StubHttp.respond(exchange, 400, e.message ?: "")
        }
    }

    /** `Shop/CreateOrder`: `{Purchase: [Order], CommonOptions, Voucher}` → `{Orders, RedirectUrl, Error}`. */
    private fun createOrder(customer: String, body: JsonObject): JsonObject {
        val purchases = body["Purchase"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        if (purchases.isEmpty()) return error("CreateOrder", "The order has no purchase", -1001)
        val voucherCode = body.string("Voucher")
        val voucher = if (voucherCode.isEmpty()) null else vouchers[voucherCode]
            ?: return error("CreateOrder", "Unknown voucher $voucherCode", -1040)
        if (voucher != null && voucher.usedPrice >= voucher.totalPrice) {
            return error("CreateOrder", "Voucher $voucherCode is redeemed", -1041)
        }

        val paymentId = "PAY-${nextId++}"
        val now = Instant.now()
        val created = purchases.map { purchase ->
            val orderId = nextId++
            StoredOrder(orderId, paymentId, customer, now, purchase.double("Price"), purchase, Ticket(nextId++, nextId++, purchase))
        }
        // The voucher pays what it can; an order is paid only when it covers the whole sum.
        val total = created.sumOf { it.price }
        if (voucher != null) {
            val paidByVoucher = minOf(total, voucher.totalPrice - voucher.usedPrice)
            voucher.usedPrice += paidByVoucher
            voucher.lastModified = now
            if (paidByVoucher >= total) created.forEach { it.paid = true }
        }
        created.forEach { orders[it.id] = it }

        val paid = created.all { it.paid }
        return buildJsonObject {
            put("Orders", JsonArray(created.map { orderJson(it) }))
            put("RedirectUrl", if (paid) "" else "$baseAddress/$shopDir/Payment?PaymentID=$paymentId")
            put("Error", JsonNull)
        }
    }

    /**
     * `Shop/CreatOrderResult`: `{IsCanceled, PaymentID, TicketFormat, TicketOderIDs}` after the
     * payment page → the paid orders; an order still unpaid is an error.
     */
    private fun createOrderResult(customer: String, body: JsonObject): JsonObject {
        val paymentId = body.string("PaymentID")
        val ids = body.string("TicketOderIDs").split(',', ';', ' ').mapNotNull { it.trim().toLongOrNull() }
        val selected = orders.values.filter {
            it.customer == customer && ((paymentId.isNotEmpty() && it.paymentId == paymentId) || it.id in ids)
        }
        if (selected.isEmpty()) return error("CreateOrderResult", "No order for payment $paymentId", -1031)
        if (body.string("IsCanceled").equals("true", ignoreCase = true)) {
            selected.forEach { if (!it.paid) it.canceled = true }
            return buildJsonObject {
                put("Orders", JsonArray(emptyList()))
                put("RedirectUrl", "")
                put("Error", JsonNull)
            }
        }
        selected.firstOrNull { !it.paid }?.let {
            return error("CreateOrderResult", "Order ${it.id} is not paid", -1030)
        }
        return buildJsonObject {
            put("Orders", JsonArray(selected.map { orderJson(it) }))
            put("RedirectUrl", "")
            put("Error", JsonNull)
        }
    }

    /** `Shop/ListOrders`: `{From, To, Index, MaxNumber, ListOrder}` → the customer's paid orders. */
    private fun listOrders(customer: String, body: JsonObject): JsonObject {
        val from = StubHttp.parseInstant(body.string("From"))
        val to = StubHttp.parseInstant(body.string("To"))
        val index = body["Index"]?.jsonPrimitive?.intOrNull ?: 0
        val maxNumber = body["MaxNumber"]?.jsonPrimitive?.intOrNull ?: 0
        // ListOrder 0: newest first, otherwise oldest first
        val matching = orders.values
            .filter { it.customer == customer && it.paid && !it.canceled }
            .filter { (from == null || !it.bookingDate.isBefore(from)) && (to == null || !it.bookingDate.isAfter(to)) }
            .sortedBy { it.id }
            .let { if ((body["ListOrder"]?.jsonPrimitive?.intOrNull ?: 0) == 0) it.reversed() else it }
        val page = if (maxNumber > 0) matching.drop(index * maxNumber).take(maxNumber) else matching.drop(index)
        return buildJsonObject {
            put("Orders", JsonArray(page.map { orderJson(it) }))
            if (page.isEmpty()) putJsonObject("Error") {
                put("Subject", "ListOrders")
                put("Message", "No orders found")
                put("MessageID", -1023)
            } else put("Error", JsonNull)
        }
    }

    /** `Shop/QRCode`: `{ID}` of a ticket or ticket detail of a paid order → `{QrCode}`. */
    private fun qrCode(customer: String, body: JsonObject): JsonObject {
        val id = body["ID"]?.jsonPrimitive?.longOrNull
        val order = orders.values.firstOrNull {
            it.customer == customer && it.paid && !it.canceled && (it.ticket.id == id || it.ticket.detailId == id)
        } ?: return error("QRCode", "No ticket with the ID $id", -1012)
        return buildJsonObject {
            put("QrCode", barcode(order))
            put("Error", JsonNull)
        }
    }

    /**
     * `Shop/CreateCiBoOrder`: `{SubjectID, Client, PayID, IsCancel}` → `{OrderID, RedirectUrl}`; one
     * order per subject, unpaid until [markPaid].
     */
    private fun createCiBoOrder(body: JsonObject): JsonObject {
        val subjectId = body.string("SubjectID")
        if (subjectId.isEmpty()) return error("CreateCiBoOrder", "No subject", -1050)
        val order = ciBoOrders.getOrPut(subjectId) { CiBoOrder(nextId++, subjectId) }
        if (body["IsCancel"]?.jsonPrimitive?.booleanOrNull == true && !order.paid) order.canceled = true
        return buildJsonObject {
            put("OrderID", order.id)
            put("RedirectUrl", if (order.paid || order.canceled) "" else "$baseAddress/$shopDir/Payment?PaymentID=CIBO-${order.id}")
            put("Error", JsonNull)
        }
    }

    /** `GET {voucherDir}/GetVoucherStatus/{code}` → the voucher, or 404 when unknown. */
    private fun voucherStatus(exchange: HttpExchange, code: String) {
        val voucher = vouchers[code] ?: return StubHttp.respond(exchange, 404, "")
        StubHttp.respondJson(exchange, buildJsonObject {
            put("TotalPrice", voucher.totalPrice)
            put("UsedPrice", voucher.usedPrice)
            put("Redeemed", voucher.usedPrice >= voucher.totalPrice)
            put("VatRate", voucher.vatRate)
            put("LastModified", StubHttp.iso(voucher.lastModified))
            put("Usage", if (voucher.usedPrice > 0) 1 else 0)
            put("ClientID", voucher.clientId)
            put("VoucherNumber", voucher.number)
        })
    }

    /** The page the RedirectUrl opens: it tells the payment's state (paying is the test's call). */
    private fun paymentPage(exchange: HttpExchange) {
        val paymentId = exchange.requestURI.query?.substringAfter("PaymentID=", "") ?: ""
        val state = orders.values.filter { it.paymentId == paymentId }.let { list ->
            when {
                list.isEmpty() -> "unknown"
                list.all { it.paid } -> "paid"
                else -> "pending"
            }
        }
        StubHttp.respond(exchange, 200, "<html><body>Payment $paymentId: $state</body></html>", "text/html")
    }

    // endregion

    // region answers

    /** An OrderResult (`ID`, `BookingDate`, `Tickets` …) of a stored order, QR code once paid. */
    private fun orderJson(order: StoredOrder): JsonObject {
        val p = order.purchase
        val details = p["PurchaseTicketDetail"] as? JsonObject
        return buildJsonObject {
            put("ID", order.id)
            put("Price", order.price)
            put("Refund", 0.0)
            put("VatRate", p.double("VatRate"))
            put("BookingDate", StubHttp.iso(order.bookingDate))
            put("Product", p.string("Ticket"))
            put("CiBoID", -1)
            putJsonArray("Tickets") {
                add(buildJsonObject {
                    put("ID", order.ticket.id)
                    put("TicketId", p.string("TicketId"))
                    put("TicketName", p.string("Ticket"))
                    put("Refunded", false)
                    put("Price", order.price)
                    put("Refund", 0.0)
                    put("ValidFrom", p.string("DateTime"))
                    put("ValidTo", p.string("DateTimeUntil"))
                    // a credit (AllowedQuota > 0) or, -1, a single ticket
                    put("AllowedQuota", p["AllowedQuota"]?.jsonPrimitive?.intOrNull?.takeIf { it > 0 } ?: -1)
                    put("UsedQuota", p["UseQuota"]?.jsonPrimitive?.intOrNull ?: 0)
                    put("PriceLevel", p.string("PriceLevel"))
                    put("TicketType", p.string("Ticket"))
                    put("TicketClass", p.string("TicketClass"))
                    put("EavCode", p.string("EavCode"))
                    put("Tariff", p.string("Tariff"))
                    put("ProductNumber", p.string("ProductNumber"))
                    put("Canceled", order.canceled)
                    putJsonArray("Details") {
                        add(buildJsonObject {
                            put("ID", order.ticket.detailId)
                            put("Price", order.price)
                            put("AreaNumber", p.string("AreaNumber"))
                            put("Origin", p.string("Origin"))
                            put("OriginName", p.string("OriginName"))
                            put("ZoneName", p.string("ZoneName"))
                            put("ValidFrom", p.string("DateTime"))
                            put("ValidTo", p.string("DateTimeUntil"))
                            put("QrCode", if (order.paid) barcode(order) else "")
                            put("Holder", p["PurchaseUser"]?.let { it as? JsonObject }?.string("Name") ?: "")
                            put("TariffArea", details?.get("TariffArea") ?: JsonArray(emptyList()))
                            put("RouteArea", details?.get("RouteArea") ?: JsonArray(emptyList()))
                            put("UsedQuota", p["UseQuota"]?.jsonPrimitive?.intOrNull ?: 0)
                        })
                    }
                })
            }
        }
    }

    /** The ticket's barcode: what the inspector reads back (order, ticket, product, validity). */
    private fun barcode(order: StoredOrder): String {
        val p = order.purchase
        val text = listOf(order.id, order.ticket.id, p.string("TicketId"), p.string("Tariff"), p.string("DateTime"), p.string("DateTimeUntil"))
            .joinToString("|")
        return Base64.getEncoder().encodeToString(text.encodeToByteArray())
    }

    private fun error(subject: String, message: String, messageId: Int) = buildJsonObject {
        putJsonObject("Error") {
            put("Subject", subject)
            put("Message", message)
            put("MessageID", messageId)
        }
    }

    // endregion
}


private fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""

private fun JsonObject.double(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
