package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.concurrent.getDefaultDispatcher
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.validator.TariffValidator

class VRRTicketManager : TicketManager {

    companion object {
        /**
         * These caches live in the companion, so every VRRTicketManager instance shares them and a
         * refresh by one is seen by all.
         */
        private var originalProductList = emptyList<Product>()
        private var originalExternalProductList = emptyList<Product>()
        private var originalTripResultsProductList = emptyList<Product>()

        /**
         * One cart is shared across all instances through the companion, and the shoppingCart
         * property below always returns it.
         */
        internal var shoppingCart = ShoppingCart()
    }

    var efa: EFA
    var productDirectListUrl: String
    var productNaListUrl: String
    private val tariffValidators: List<TariffValidator>
    private var tokenOfflineProvider: TokenOfflineProvider

    private var productListListener: ((List<Product>) -> Unit)? = null
    private var productListError: ((BelteriaError) -> Unit)? = null

    private var tripResultsProductListListener: ((List<Product>) -> Unit)? = null
    private var tripResultsProductListError: ((BelteriaError) -> Unit)? = null

    private var personalizationBackend: PersonalizationBackend? = null

    private var productFromCreditListener: ((Product?, BelteriaError) -> Unit)? = null
    override var productFromMyTicket: ((Product?, BelteriaError?) -> Unit)? = null

    override var createOrderResultListener: ((List<MyTicket>, BelteriaError) -> Unit)? = null
    override var createCiBoOrderListener: ((CreateCiBoOrderResult, BelteriaError) -> Unit)? = null

    private val loginParameters get() = tokenOfflineProvider.readLoginParameters()

    override val shoppingCart: ShoppingCart get() = Companion.shoppingCart


    override fun getProductList(updateProductList: Boolean) {
        // A cached list is reused unless a refresh is asked for; an empty cache always triggers a
        // fetch.
        if (!updateProductList && originalProductList.isNotEmpty()) {
            productListListener?.invoke(originalProductList)
        } else {
            GlobalScope.launch(getDefaultDispatcher()) {

                // Favourites are fetched only when a stored access token exists; without login,
                // favouriteTickets stays null and no favourite flags are touched.
                val favouriteTickets = if (loginParameters?.accessToken != null) {
                    val personalizationNetworkProvider =
                        DefaultPersonalizationNetworkProvider(getPersonalizationBackend()!!)

                    val result = personalizationNetworkProvider.getFavouriteProducts(
                        loginParameters!!.accessToken
                    )

                    result.first
                } else null

                val result = requestDirectProductList(favouriteTickets)

                // The listener gets the cache, which requestDirectProductList has already replaced
                // with the fresh list and its favourite flags. When both parts of the pair are
                // null, neither callback fires.
                if (result.first != null) {
                    productListListener?.invoke(originalProductList)
                } else if (result.second != null) {
                    productListError?.invoke(result.second!!)
                }
            }
        }
    }

    override suspend fun getExternalProductList(updateProductList: Boolean): Pair<List<Product>?, BelteriaError?> {
        // Unlike the callback-based lists, this one returns its result directly to the suspending
        // caller. generateProductList(true) builds it separately from the direct list, and it has
        // its own cache.
        return if (!updateProductList && originalExternalProductList.isNotEmpty()) {
            Pair(originalExternalProductList, null)
        } else {
            generateProductList(true).also { result ->
                result.first?.let {
                    originalExternalProductList = it
                }
            }
        }
    }

    /**
     * Replaces the shared direct-list cache on success; on failure the previous cache is kept.
     */
    private suspend fun requestDirectProductList(favouriteTickets: List<PersonalizationTicket>? = null): Pair<List<Product>?, BelteriaError?> {
        val productList = generateProductList()

        productList.first?.let {
            originalProductList = it

            // Flags are set on the cached Product objects themselves, so they also show up in
            // later cache hits. A product counts as a favourite when some favourite's key equals
            // its efaId; with a null favourites list, existing flags are left as they are.
            if (favouriteTickets != null) {
                for (product in it) {
                    val item =
                        favouriteTickets.firstOrNull { favourite -> favourite.key == product.efaId }
                    product.favourite = item != null
                }
            }
        }

        return productList
    }

    override fun getTripResultsProductList(updateProductList: Boolean) {
        if (!updateProductList && originalTripResultsProductList.isNotEmpty()) {
            tripResultsProductListListener?.invoke(originalTripResultsProductList)
        } else {
            GlobalScope.launch(getDefaultDispatcher()) {
                val result = generateProductListForTripResults()

                // The trip-results cache changes only on success, so a failed refresh keeps
                // serving the last good list.
                if (result.first != null) {
                    result.first?.let {
                        originalTripResultsProductList = it
                        tripResultsProductListListener?.invoke(originalTripResultsProductList)
                    }
                } else if (result.second != null) {
                    tripResultsProductListError?.invoke(result.second!!)
                }
            }
        }
    }

    override fun getProductFromMyTicket(ticket: MyTicket) {
        // Runs off the caller's thread, so every outcome, including the early failures below,
        // comes back only through productFromMyTicket.
        GlobalScope.launch(getDefaultDispatcher()) {
            // Repurchase matches against the cached direct list, so getProductList must have
            // filled it first; this never fetches the list itself.
            if (originalProductList.isEmpty()) {
                productFromMyTicket?.invoke(
                    null,
                    TicketingError(
                        TicketingErrorCodes.InternalError.getCode(),
                        "Product list is not available"
                    )
                )
                return@launch
            }

            // findLast means that when several validators share a tariff key, the one registered
            // last wins; the key comparison ignores case.
            val tariffValidator = tariffValidators.findLast {
                it.tariffKey.equals(ticket.tariff, ignoreCase = true)
            }

            if (tariffValidator == null) {
                productFromMyTicket?.invoke(
                    null,
                    ProductDataFormError(
                        ProductDataFormErrorCodes.NotValidTariff.getCode(),
                        "Tariff is not valid or available"
                    )
                )
                return@launch
            }

            // The ticket id is passed as the location, so only tickets that map onto a product in
            // the cached list count as directly purchasable.
            val originalProduct = getOriginalProduct(
                DefaultProductDataForm(
                    location = ticket.ticketId, tariffId = ticket.tariff
                ),
                originalProductList,
                true
            )
            if (originalProduct != null) {
                val result = tariffValidator.repurchaseProductFromMyTicket(
                    ticket,
                    originalProductList,
                    efa
                )

                productFromMyTicket?.invoke(result.first, result.second)
            } else {
                productFromMyTicket?.invoke(
                    null, TicketingError(
                        TicketingErrorCodes.NotDirectlyPurchasableProduct.getCode(),
                        ""
                    )
                )
            }
        }
    }

}
