package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.repository.MyTicketRepository
import net.belteria.ticketing.validator.TariffValidator

class VRRTicketManager : TicketManager {

    override var productValidationResultListener: ((ValidationResult) -> Unit)? = null

    override var productValidationErrorListener: ((BelteriaError) -> Unit)? = null

    override var purchasedTicketsListener: ((List<OrderResult>) -> Unit)? = null

    override var shopBackend: ShopBackend? = null

    override var personalizationBackend: PersonalizationBackend? = null

    override var purchasedTicketsError: ((BelteriaError) -> Unit)? = null

    override var myTicketsListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null

    override var productFromCreditListener: ((Product?, BelteriaError?) -> Unit)? = null

    lateinit var efa: EFA

    private val tariffValidators = mutableListOf<TariffValidator>()

    private lateinit var myTicketRepository: MyTicketRepository

    /* ------------------------- Product Validation ----------------------------*/
    override fun validateProduct(product: Product, isDirectPurchase: Boolean) {


        GlobalScope.launch(defaultDispatcher) {
            // The lookup runs on the companion list shared by every instance, so all managers see
            // the same original products.
            val originalProduct = originalProductList.firstOrNull { it.efaId == product.efaId }
            logger.debug { "Original product: $originalProduct" }
            logger.debug { "Current selected product: $product" }

            // refresh ticket details for the selected product
            refreshTicketDetails(product, isDirectPurchase)
                ?.also {
                    productValidationErrorListener?.invoke(it)
                    return@launch
                }

            val tariffValidator =
                tariffValidators.lastOrNull { it.tariffKey.equals(product.tariff, true) } ?: run {
                    productValidationErrorListener?.invoke(
                        TicketingError(TicketingErrorCodes.NotValidTariff.code, "Not valid Tariff")
                    )
                    return@launch
                }

            // validate the product
            tariffValidator.validateProduct(
                product,
                isDirectPurchase,
                personalizationBackend,
                efa,
                loginParameters
            )?.also {
                productValidationErrorListener?.invoke(it)
                return@launch
            }

            // A product that cannot be purchased loses its active child product, so the result
            // never carries a stale child.
            var isPurchasable = product.isPurchasable()
            if (!isPurchasable) product.activeChildProduct = null
            else {
                logger.debug { "IsPurchased = $isPurchasable" }
                // set up the active child product and validate it
                tariffValidator.setUpActiveChildProduct(product, isDirectPurchase, efa)
                    ?.also {
                        // This assignment is never read, because the coroutine returns right after
                        // the error is reported.
                        isPurchasable = false
                        productValidationErrorListener?.invoke(it)
                        return@launch
                    }
            }


            logger.debug { "productValidationResult Product: $product" }

            productValidationResultListener?.invoke(ValidationResult(product, isPurchasable))
        }
    }

    private suspend fun refreshTicketDetails(product: Product, isDirectPurchase: Boolean): BelteriaError? {
        val requestedDateTime = product.searchForProductOption("DateTime") as DateTimeProductOption?
        val networkProvider = DefaultTicketingEfaNetworkProvider(efa)
        val response = networkProvider.requestTicketDetails(
            product.tariff ?: "",
            product.activeChildProduct?.efaId ?: product.efaId,
            requestedDateTime?.orderDateTime ?: DateTime(),
            product.activeChildProduct?.areaNumber
        )

        // A non-null detail means success: it is stored on the product and any error in the second
        // element is ignored. Otherwise the second element is returned, which may itself be null.
        response.first?.also {
            product.mainTicketDetail = it
            if (!isDirectPurchase && product.activeChildProduct != null) {
                // The child product is copied with the fresh detail rather than changed in place,
                // and this only happens when the purchase is not direct.
                product.activeChildProduct = product.activeChildProduct!!.copy(
                    ticketDetail = it
                )
            }
            // perform a refresh of the date time according to the ticket details
            // if the requested date time contained some preselected data
            if (isDirectPurchase && requestedDateTime != null && requestedDateTime.actualData != null) {
                refreshDateTimeFromTicketDetails(requestedDateTime, it)
            }
            return null
        }
        return response.second
    }

    private fun refreshDateTimeFromTicketDetails(
        requestedDateTime: DateTimeProductOption,
        ticketDetail: TicketDetail
    ) {
        val validityStartTime = "validity_start_time"
        if (ticketDetail.properties.containsKey(validityStartTime)) {
            // The value must be a String of at least four characters laid out as HHmm; a
            // non-String value throws a ClassCastException and a shorter string throws from
            // substring. For example "0730" gives hour 7 and minute 30.
            val startTime = ticketDetail.properties[validityStartTime] as String
            val hoursString = startTime.substring(0, 2)
            val minuteString = startTime.substring(2, 4)

            // Only the hour and minute are replaced; year, month and day are kept from the
            // preselected date, so the start time is moved within the same day.
            requestedDateTime.actualData!!.run {
                requestedDateTime.actualData = DateTime(
                    year, month, day, hoursString.toInt(), minuteString.toInt()
                )
            }
        }
    }

    //----------------------MyTickets---------------------------------------------
    override fun getPurchasedTickets(
        from: DateTime,
        to: DateTime,
        index: Int,
        maxNumber: Int
    ) {
        // The login check runs on the calling thread, so a missing login is reported at once
        // without starting a coroutine.
        if (loginParameters == null) {
            myTicketsListener?.invoke(
                emptyList(),
                TicketingError(TicketingErrorCodes.NotLoggedIn.code, "User is not logged in")
            )
            return
        }
        GlobalScope.launch(defaultDispatcher) {
            // shop backend needs to be set before getting purchased tickets
            val shopBackend = shopBackend ?: return@launch
            val networkProvider = DefaultShopNetworkProvider(shopBackend)
            // fetch purchased tickets from the server
            val response = networkProvider.requestPurchasedTickets(
                from,
                to,
                index,
                maxNumber,
                loginParameters!!.accessToken
            )

            logger.debug { "getPurchasedTickets result: $response" }
            // On failure the tickets already stored are still passed on together with the error,
            // so the caller can keep showing them.
            response.second?.also {
                purchasedTicketsError?.invoke(it)
                myTicketsListener?.invoke(myTicketRepository.getMyTickets(), it)
                return@launch
            }
            response.first?.also { orderResults ->
                purchasedTicketsListener?.invoke(orderResults)
                // Tickets are converted and saved before the listener is called, so the stored
                // state matches what the listener receives.
                val myTickets = myTicketRepository.convertOrderResultsToMyTickets(orderResults)
                myTicketRepository.saveMyTickets(myTickets)
                // The error passed here is always null, since the error case returned above.
                myTicketsListener?.invoke(myTickets, response.second)
            }
        }
    }

    override fun getProductFromCredit(creditTicket: CreditMyTicket) {
        // find tariff validator
        val tariffValidator = tariffValidators.lastOrNull { it.tariffKey.equals(creditTicket.tariff, true) } ?: run {
            // The error here is a ProductDataFormError, whereas validateProduct reports a
            // TicketingError for the same missing tariff.
            productFromCreditListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.NotValidTariff.code,
                        "Tariff is not valid or available"
                )
            )
            return
        }

        // validate the credit ticket data
        if (creditTicket.usedQuota >= creditTicket.allowedQuota){
            productFromCreditListener?.invoke(
                null,
                ProductDataFormError(
                    TicketingErrorCodes.NotEnoughCredit.code,
                    "Not enough credit"
                )
            )
            return
        }

        // validate the credit ticket with the tariff validator
        tariffValidator.validateCreditMyTicketForProduct(
            creditTicket,
            originalProductList,
            productFromCreditListener
        )
    }

    companion object {
        private var originalProductList: List<Product> = listOf()
    }
}
