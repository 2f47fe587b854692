package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider

class VRRTicketManager : TicketManager {

    var personalizationBackend: PersonalizationBackend? = null

    var deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)? = null

    override fun deleteExternalProduct(
        externalMyTicketId: String
    ) {
        // When not logged in, the listener is called synchronously, before this method returns.
        if (loginParameters == null) {
            deleteExternalProductListener?.invoke(
                null,
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        // Runs on a fire-and-forget coroutine, so the result reaches the caller only through
        // deleteExternalProductListener. With no listener set, the outcome is lost.
        GlobalScope.launch(defaultDispatcher) {
            val networkProvider = DefaultPersonalizationNetworkProvider(
                personalizationBackend = personalizationBackend!!
            )

            val result = networkProvider.deleteExternalProduct(
                externalMyTicketId,
                loginParameters!!.accessToken
            )

            deleteExternalProductListener?.invoke(result.first, result.second)
        }
    }

    override suspend fun getFavouriteProducts(): Pair<List<Product>?, BelteriaError?> {
        if (loginParameters == null) return Pair(null, CommonError(
            CommonErrorCodes.Unauthorized.code,
            ""
        ))

        // Load the direct product list once, since favourites are matched against it. An error
        // here stops the call before any favourites request is made.
        if (originalProductList.isEmpty()) {
            val getProductsResult = requestDirectProductList()

            getProductsResult.second?.let {
                return Pair(
                    null, it
                )
            }
        }

        val networkProvider =
            DefaultPersonalizationNetworkProvider(personalizationBackend = personalizationBackend!!)

        val getPpTicketsResult = networkProvider.getFavouriteProducts(loginParameters!!.accessToken)

        getPpTicketsResult.second?.let {
            return Pair(null, it)
        }

        return getPpTicketsResult.first?.let { ppTickets ->
            val favouriteProducts = mutableListOf<Product>()
            for (ticket in ppTickets) {
                // A favourite matches only when both efaId and tariff agree, ignoring case.
                // Favourites with no matching product are dropped silently.
                val product = originalProductList.firstOrNull { it.efaId.equals(ticket.key, ignoreCase = true) && it.tariff.equals(ticket.tariff, ignoreCase = true) }
                product?.let { favouriteProducts.add(it.copy(isFavourite = true)) }
            }

            Pair(favouriteProducts, null)
        } ?: Pair(null, CommonError(CommonErrorCodes.InternalError.code, ""))
    }

    override suspend fun addFavouriteProduct(
        product: Product,
        userId: Long
    ): Pair<Product?, BelteriaError?> {
        if (loginParameters == null) return Pair(null, CommonError(
            CommonErrorCodes.Unauthorized.code,
            ""
        ))

        val ticketDataForm = DefaultProductDataForm(
            efaId = product.efaId,
            tariff = product.tariff ?: ""
        )

        // The product must exist in the cached list. If the list was never loaded it is empty, and
        // every call ends with NotMatchingProduct.
        val productToAdd = getOriginalProduct(ticketDataForm, originalProductList, true)
            ?: return Pair(null, TicketingError(
                TicketingErrorCodes.NotMatchingProduct.code,
                ""
            ))

        val networkProvider =
            DefaultPersonalizationNetworkProvider(personalizationBackend = personalizationBackend!!)

        val getPpTicketsResult = networkProvider.getFavouriteProducts(loginParameters!!.accessToken)

        getPpTicketsResult.second?.let {
            return Pair(null, it)
        }

        getPpTicketsResult.first?.let { ppTickets ->
            val favourite = ppTickets.firstOrNull { it.key == product.efaId }
            if (favourite != null) {
                // Already a favourite, so it is returned as such without sending a second add
                // request.
                return Pair(productToAdd.copy(isFavourite = true), null)
            }
        }

        val result = networkProvider.addFavouriteProduct(productToAdd, userId, loginParameters!!.accessToken)

        return result.first?.let {
            Pair(productToAdd.copy(isFavourite = true), null)
        } ?: Pair(null, result.second)
    }

    override suspend fun deleteFavouriteProduct(product: Product): Pair<Product?, BelteriaError?> {
        if (loginParameters == null) return Pair(null, CommonError(
            CommonErrorCodes.Unauthorized.code,
            ""
        ))

        val ticketDataForm = DefaultProductDataForm(
            efaId = product.efaId,
            tariff = product.tariff ?: ""
        )

        val productToAdd = getOriginalProduct(ticketDataForm, originalProductList, true)
            ?: return Pair(null, TicketingError(
                TicketingErrorCodes.NotMatchingProduct.code,
                ""
            ))

        val networkProvider =
            DefaultPersonalizationNetworkProvider(personalizationBackend = personalizationBackend!!)

        val getPpTicketsResult = networkProvider.getFavouriteProducts(loginParameters!!.accessToken)

        getPpTicketsResult.second?.let {
            return Pair(null, it)
        }

        val favourite = getPpTicketsResult.first?.firstOrNull { it.key == product.efaId }

        // Not among the favourites, so there is nothing to remove
        if (getPpTicketsResult.first != null && favourite == null) {
            return Pair(productToAdd.copy(isFavourite = false), null)
        }

        // The server entry is removed by its id, not by efaId.
        val deleteTicketResult = networkProvider.removeFavouriteProduct(favourite!!.id.toString(), loginParameters!!.accessToken)

        return deleteTicketResult.second?.let {
            Pair(null, it)
        } ?: Pair(productToAdd.copy(isFavourite = false), null)
    }

    companion object {
        /**
         * Held in the companion object, so the cached product list is shared by every instance of
         * this class. It is filled only when empty, so it is never refreshed once loaded.
         */
        private var originalProductList = emptyList<Product>()
    }
}
