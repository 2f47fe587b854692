package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.repository.MyTicketRepository
import net.belteria.ticketing.validator.TariffValidator

class VRRTicketManager(private val tariffValidators: List<TariffValidator>) : TicketManager {

    private lateinit var myTicketRepository: MyTicketRepository

    companion object {
        /**
         * Cart and product lists live in the companion object, so they are shared by every
         * instance of this manager.
         */
        var shoppingCart: ShoppingCart = ShoppingCart()
        private var originalProductList: List<Product> = emptyList()
        private var originalTripResultsProductList: List<Product> = emptyList()
    }

    override fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload) {
        // Login is checked before launching so the unauthorized case is reported synchronously on
        // the calling thread.
        getLoginParameters()?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                logger.debug("SendCreateOrderResult") { "payload: $payload" }
                shopBackend?.let {
                    // Login state is read again when the request is actually sent
                    val accessToken = getLoginParameters()!!.accessToken
                    val networkProvider = DefaultShopNetworkProvider(shopBackend = it)
                    networkProvider.requestCreateOrderResult(payload, accessToken)
                        .let { (response, error) ->
                            if (error != null) {
                                // On error the listener gets an empty ticket list and the cart is
                                // left as it was.
                                createOrderResultListener?.invoke(listOf(), error)
                                return@launch
                            }

                            response?.let {
                                logger.debug { "CreateOrderResultInfo: $it" }
                                val orderResults = it
                                val myTickets =
                                    myTicketRepository.convertOrderResultsToMyTickets(orderResults)
                                // An empty result leaves the cart and stored tickets untouched,
                                // but the listener is still called with the (empty) converted
                                // list.
                                if (orderResults.isNotEmpty()) {
                                    shoppingCart.clearShoppingCart()
                                    myTicketRepository.saveMyTickets(myTickets)
                                }
                                createOrderResultListener?.invoke(myTickets, null)
                            }
                        }
                }
            }
        } ?: run {
            createOrderResultListener?.invoke(
                listOf(), CommonError(
                    CommonErrorCodes.Unauthorized.code, ""
                )
            )
        }
    }

    override fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload) {
        getLoginParameters()?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                logger.debug("SendCreateCiBoOrderResult") { "payload: $payload" }
                shopBackend?.let {
                    val accessToken = getLoginParameters()!!.accessToken
                    val networkProvider = DefaultShopNetworkProvider(shopBackend = it)
                    networkProvider.requestCreateCiBoOrder(payload, accessToken)
                        .let { (response, error) ->

                            if (error != null) {
                                createCiBoOrderListener?.invoke(
                                    CreateCiBoOrderResult(null, null),
                                    error
                                )
                            } else {
                                // A null response with no error invokes no listener at all.
                                if (response != null) {
                                    logger.debug { "CreateCiBoOrderResultInfo: $response" }
                                    createCiBoOrderListener?.invoke(response, null)
                                }
                            }

                        }
                }
            }
        } ?: run {
            // A missing login is reported through the create-order-result listener with an empty
            // ticket list, not through the CiBo listener.
            createOrderResultListener?.invoke(
                listOf(), CommonError(
                    CommonErrorCodes.Unauthorized.code, ""
                )
            )
        }
    }

    override fun purchaseShoppingCart() {
        getLoginParameters()?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                // An empty cart is answered with an empty result and no redirect URL, without
                // contacting the backend.
                if (shoppingCart.isEmpty()) {
                    createOrderListener?.invoke(CreateOrderRequestResult(listOf(), ""))
                    return@launch
                }

                logger.debug("ShoppingCart") { "purchase: $shoppingCart" }
                // With no shop backend set, the coroutine ends without calling any listener.
                shopBackend?.let {
                    val orders = shoppingCart.shoppingCartItems.map { shoppingCartItem ->
                        generateOrder(shoppingCartItem.product)
                    }
                    // The access token is read at send time; the earlier login check only gates
                    // launching the coroutine, so `!!` throws if the login parameters became null
                    // in between.
                    val accessToken = getLoginParameters()!!.accessToken
                    val voucher = shoppingCart.voucher
                    val networkProvider = DefaultShopNetworkProvider(shopBackend = it)
                    networkProvider.createOrders(orders, voucher, accessToken)
                        .let { (createOrderResponse, error) ->
                            if (error != null) {
                                createOrderError?.invoke(error)
                                return@launch
                            }

                            createOrderResponse?.let { response ->
                                logger.debug { "ResponseInfo: $response" }
                                val orders = response.orders ?: emptyList()
                                var redirectUrl = response.redirectUrl ?: ""
                                val tickets = myTicketRepository.convertOrderResultsToMyTickets(orders)
                                // A non-empty redirect URL means the order is not finished yet, so
                                // the cart is kept and nothing is saved; only a direct result with
                                // orders clears the cart and stores tickets.
                                if (redirectUrl.isEmpty() && orders.isNotEmpty()) {
                                    shoppingCart.clearShoppingCart()
                                    myTicketRepository.saveMyTickets(tickets)
                                }
                                val result = CreateOrderRequestResult(tickets, redirectUrl)
                                createOrderListener?.invoke(result)
                            }
                        }
                }
            }
        } ?: run {
            // Unlike the other send methods, a missing login here goes to the error callback with
            // a ticketing code rather than a common Unauthorized error.
            createOrderError?.invoke(
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
        }
    }


    override fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Boolean {
        // Trip-result lookups use the separate trip-result product list and pass false for direct
        // purchase.
        val product = getOriginalProduct(productDataForm, originalTripResultsProductList, false)
        return product != null
    }

    override fun isDirectlyPurchasable(productDataForm: ProductDataForm): Boolean {
        val product = getOriginalProduct(productDataForm, originalProductList, true)
        return product != null
    }

    private fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // If several validators match the tariff key, ignoring case, the last one in the list
        // wins; with none matching, the product counts as not purchasable.
        return tariffValidators.findLast { it.tariffKey.equals(productDataForm.tariff, true) }
            ?.getOriginalProduct(productDataForm, productList, isDirectPurchase)
    }

}
