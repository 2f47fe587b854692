/*
 * Runs the ticket shop flows: it fetches the product catalogs, turns their blueprints into Product
 * objects with options built per tariff, validates products and data forms, and handles orders,
 * vouchers, barcodes, purchased tickets, favourites and external products. Many public methods
 * launch a coroutine on GlobalScope and report through the nullable listener properties, while the
 * suspend methods return a result/error Pair instead. Catalog lists, blueprints and the cart live
 * in the companion object, so every instance shares them. Login state is read from the token
 * provider on each use, so login must come before order, barcode and personalization calls can
 * succeed.
 */
package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.error.BelteriaError
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.common.util.concurrent.getDefaultDispatcher
import net.belteria.common.util.extensions.serialization.toJsonObject
import net.belteria.efa.model.EFA
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.extension.toCreateCiBoOrderResult
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.DirectProductListRequest
import net.belteria.ticketing.http.TripResultProductListRequest
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProviderImpl
import net.belteria.ticketing.provider.offline.MyTicketOfflineProviderImpl
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProviderImpl
import net.belteria.ticketing.repository.MyTicketRepository
import net.belteria.ticketing.repository.MyTicketRepositoryImpl
import net.belteria.ticketing.validator.AVVTariffValidator
import net.belteria.ticketing.validator.NRWTariffValidator
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.VRRTariffValidator
import net.belteria.ticketing.validator.VRSTariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator

/**
 * File-level logger shared by every VRRTicketManager instance; the debug calls below pass lambdas,
 * so their message text is built only when the logger runs them.
 */
private val logger: Logger = Logging.logger("TicketManager")

// Holds the companion state, the listener and backend properties, and the
// constructor that wires up the backends, the validators and the repository.
public class VRRTicketManager(
    productValidationResultListener: ((ValidationResult) -> Unit)? = null,
    productValidationErrorListener: ((BelteriaError) -> Unit)? = null,
    productListListener: ((List<Product>) -> Unit)? = null,
    productListError: ((BelteriaError) -> Unit)? = null,
    tripResultsProductListListener: ((List<Product>) -> Unit)? = null,
    tripResultsProductListError: ((BelteriaError) -> Unit)? = null,
    createOrderListener: ((CreateOrderRequestResult) -> Unit)? = null,
    createOrderError: ((BelteriaError) -> Unit)? = null,
    purchasedTicketsListener: ((List<OrderResult>) -> Unit)? = null,
    qrCodeListener: ((String) -> Unit)? = null,
    uploadPermitListener: ((List<Long>) -> Unit)? = null,
    shopBackend: ShopBackend?,
    efaBackend: EfaBackend?,
    personalizationBackend: PersonalizationBackend?,
    purchasedTicketsError: ((BelteriaError) -> Unit)? = null,
    qrCodeError: ((BelteriaError) -> Unit)? = null,
    voucherStatusListener: ((Voucher) -> Unit)? = null,
    voucherStatusError: ((BelteriaError) -> Unit)? = null,
    myTicketsListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)? = null,
    productFromCreditListener: ((Product?, BelteriaError?) -> Unit)? = null,
    saveExternalProductListener: ((ExternalMyTicket?, BelteriaError?) -> Unit)? = null,
    deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)? = null,
    getExternalProductsListener: ((List<ExternalMyTicket>?, BelteriaError?) -> Unit)? = null,
    productFromMyTicket: ((Product?, BelteriaError?) -> Unit)? = null,
    createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    createCiBoOrderListener: ((CreateCiBoOrderResult, BelteriaError?) -> Unit)? = null
) : TicketManager {

    // Listener and backend properties stay mutable after construction; the coroutines below read a
    // property at the moment they call it, so a listener swapped while a request runs gets that
    // request's result, and a null listener drops it.
    override var productValidationResultListener: ((ValidationResult) -> Unit)?

    override var efaBackend: EfaBackend?

    override var productValidationErrorListener: ((BelteriaError) -> Unit)?

    override var productListListener: ((productList: List<Product>) -> Unit)?

    override var productListError: ((BelteriaError) -> Unit)?

    override var tripResultsProductListListener: ((productList: List<Product>) -> Unit)?

    override var tripResultsProductListError: ((BelteriaError) -> Unit)?

    override var createOrderListener: ((CreateOrderRequestResult) -> Unit)?

    override var createOrderError: ((BelteriaError) -> Unit)?

    override var purchasedTicketsListener: ((List<OrderResult>) -> Unit)?

    override var qrCodeListener: ((String) -> Unit)?

    override var uploadPermitListener: ((List<Long>) -> Unit)?

    override var shopBackend: ShopBackend?

    override var personalizationBackend: PersonalizationBackend?

    override var purchasedTicketsError: ((BelteriaError) -> Unit)?

    override var qrCodeError: ((BelteriaError) -> Unit)?

    override var voucherStatusListener: ((Voucher) -> Unit)?

    override var voucherStatusError: ((BelteriaError) -> Unit)?

    override var myTicketsListener: ((List<MyTicket>, BelteriaError?) -> Unit)?

    override var productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)?

    override var productFromCreditListener: ((Product?, BelteriaError?) -> Unit)?

    override var saveExternalProductListener: ((ExternalMyTicket?, BelteriaError?) -> Unit)?

    override var deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)?

    override var getExternalProductsListener: ((List<ExternalMyTicket>?, BelteriaError?) -> Unit)?

    override var productFromMyTicket: ((Product?, BelteriaError?) -> Unit)?

    override var createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)?

    override var createCiBoOrderListener: ((CreateCiBoOrderResult, BelteriaError?) -> Unit)?

    private var efa: EFA

    // Base URL of the direct product catalog; generateProductList appends "?_" and the current
    // epoch seconds, so with secondsSince1970 = 1000 the request goes to this URL plus "?_1000"
    // and each fetch has a distinct query.
    var productDirectListUrl: String
    // Base URL of the catalog behind trip results and product data forms, fetched by
    // generateProductListForTripResults with the same "?_" seconds suffix.
    var productNaListUrl: String

    // Searched with findLast or lastOrNull and a case-insensitive tariffKey match, so a tariff
    // "vrr" finds a validator keyed "VRR", and if two validators shared a key the later one in
    // this list would win.
    private val tariffValidators: List<TariffValidator>

    // Single store of login state: login writes to it, logout deletes from it, the loginParameters
    // getter reads it, and the same instance is handed to the repository.
    private var tokenOfflineProvider: TokenOfflineProvider;
    // Holds MyTickets and barcodes built from order results; saved after successful purchases and
    // listings, read by getTicketBarcode and cleared on logout.
    private var myTicketRepository: MyTicketRepository;

    // No backing field: every access calls readLoginParameters again, and a null result is treated
    // as logged out by the login checks below.
    private val loginParameters get() = tokenOfflineProvider.readLoginParameters()

    // Delegates to the companion's cart, so every instance reads and clears the same cart, and
    // constructing a new instance does not reset it.
    override val shoppingCart: ShoppingCart get() = Companion.shoppingCart

    // Assignment order matters: efaBackend and shopBackend are set before efa and the repository
    // are built from them, and personalizationBackend is set before it is defaulted.
    init {
        this.productValidationResultListener = productValidationResultListener
        this.productValidationErrorListener = productValidationErrorListener
        this.productListListener = productListListener
        this.productListError = productListError
        this.tripResultsProductListListener = tripResultsProductListListener
        this.tripResultsProductListError = tripResultsProductListError
        this.createOrderListener = createOrderListener
        this.createOrderError = createOrderError
        this.purchasedTicketsListener = purchasedTicketsListener

        this.qrCodeListener = qrCodeListener
        this.uploadPermitListener = uploadPermitListener
        this.shopBackend = shopBackend
        this.efaBackend = efaBackend
        this.personalizationBackend = personalizationBackend
        this.purchasedTicketsError = purchasedTicketsError
        this.qrCodeError = qrCodeError
        this.voucherStatusListener = voucherStatusListener
        this.voucherStatusError = voucherStatusError
        this.myTicketsListener = myTicketsListener
        this.productDataFormValidationListener = productDataFormValidationListener
        this.productFromCreditListener = productFromCreditListener
        this.saveExternalProductListener = saveExternalProductListener
        this.deleteExternalProductListener = deleteExternalProductListener
        this.getExternalProductsListener = getExternalProductsListener
        this.productFromMyTicket = productFromMyTicket
        this.createOrderResultListener = createOrderResultListener
        this.createCiBoOrderListener = createCiBoOrderListener
        // Falls back to the test EFA server when no backend is given
        this.efa = if (this.efaBackend == null) {
            EFA("live", "https", "nt-test.transit.example", "/cibo-lib")
        } else {
            // Converts the caller's backend into the EFA used by refreshTicketDetails and passed
            // to the tariff validators; efa is set only here, so later changes to efaBackend do
            // not reach it.
            this.efaBackend!!.toEFA()
        }
        // Both catalog URLs are reset to these defaults on construction; as public vars they can
        // be changed after creating the manager and before the first catalog fetch.
        this.productDirectListUrl = "https://service-test.ticketing.example/MS_STATIC/region/products/classic/dv.json";
        this.productNaListUrl = "https://service-test.ticketing.example/MS_STATIC/region/products/classic/na.json";

        // One validator per supported tariff; this list drives product validation, option
        // generation, original-product lookup and credit checks.
        this.tariffValidators = listOf(
            VRRTariffValidator(),
            WTBTariffValidator(),
            NRWTariffValidator(),
            VRSTariffValidator(),
            AVVTariffValidator()
        )

        tokenOfflineProvider = TokenOfflineProviderImpl()
        // The ticket provider and the repository both receive this same barcode store instance.
        val barcodeOfflineProvider = BarcodeOfflineProviderImpl()
        // Without a shop backend the repository gets no network provider and downloads no barcodes.
        val networkProvider = this.shopBackend?.let { DefaultShopNetworkProvider(it) }
        val myTicketProvider = MyTicketOfflineProviderImpl(barcodeOfflineProvider)

        // Built with a possibly null network provider; shopBackend is read once here, so assigning
        // shopBackend later does not give the repository a network provider, although the request
        // methods below read the property again each time.
        myTicketRepository =
            MyTicketRepositoryImpl(
                barcodeOfflineProvider,
                myTicketProvider,
                networkProvider,
                tokenOfflineProvider
            )

        // After this block personalizationBackend is non-null; the favourite, permit and
        // external-product calls dereference it with !!, so it must not be set back to null
        // afterwards.
        if (this.personalizationBackend == null) {
            this.personalizationBackend =
                PersonalizationBackend(
                    "test",
                    "https://service-test.ticketing.example/Personalization"
                )
        }

        // Sets the logger Configuration level to DEBUG on every construction; it is not a
        // per-instance setting.
        Configuration.logLevel = LoggingLevel.DEBUG
        // Clears the companion caches, so products fetched through an earlier instance are dropped
        // and the next getProductList or getTripResultsProductList call fetches again.
        originalProductList = listOf()
        originalExternalProductList = listOf()
        productBlueprintList = listOf()

        originalTripResultsProductList = listOf()
        tripResultsProductBlueprintList = listOf()
    }

    // Static state shared by all instances; each catalog fetch replaces its list, and several
    // methods below read these lists as cached without fetching them.
    companion object {
        /**
         * Products from the last successful direct catalog fetch; requestDirectProductList
         * replaces it and may set each product's isFavourite flag in place.
         */
        @JvmStatic
        private var originalProductList: List<Product> = listOf()
        /**
         * Cache for getExternalProductList only, built with isExternal = true; it never replaces
         * originalProductList.
         */
        @JvmStatic
        private var originalExternalProductList: List<Product> = listOf()
        /**
         * Internal rather than private so ShoppingCartLog can read it; it holds the voucher set by
         * validateVoucher and is cleared after a successful order or order-result report.
         */
        @JvmStatic
        internal var shoppingCart: ShoppingCart = ShoppingCart()
        /**
         * Raw blueprints of the last successful direct fetch; normal and external fetches both
         * overwrite it, so it reflects whichever ran last.
         */
        @JvmStatic
        private var productBlueprintList: List<ParentProductBlueprint> = listOf()
        /**
         * Trip-result products; filled by getTripResultsProductList and, when empty, by
         * validateProductDataForm, and read by isFromTripResultPurchasable.
         */
        @JvmStatic
        private var originalTripResultsProductList: List<Product> = listOf()
        /**
         * Raw blueprints from the last successful trip-result fetch, consumed by
         * generateTripResultProductListFromBlueprint.
         */
        @JvmStatic
        private var tripResultsProductBlueprintList: List<ParentProductBlueprint> = listOf()
    }

    // With updateProductList false and a non-empty cache the listener is called at once on the
    // caller's thread; otherwise the fetch runs in a coroutine and the listener is called from
    // there. An empty cache forces a fetch even when updateProductList is false.
    override fun getProductList(updateProductList: Boolean) {
        if (!updateProductList && originalProductList.isNotEmpty()) {
            productListListener?.invoke(originalProductList)
        } else {
            GlobalScope.launch(getDefaultDispatcher()) {

                // Favourites are fetched only when an access token is stored; a failed favourites
                // request leaves favouriteTickets null, which skips the favourite marking but not
                // the catalog fetch.
                val favouriteTickets = if (loginParameters?.accessToken != null) {
                    val personalizationNetworkProvider =
                        DefaultPersonalizationNetworkProvider(personalizationBackend!!)

                    val result = personalizationNetworkProvider.getFavouriteProducts(
                        loginParameters!!.accessToken
                    )

                    result.first
                } else null

                // On success this has already replaced originalProductList with the new products.
                val result = requestDirectProductList(favouriteTickets)

                if (result.first != null) {
                    // Passes the companion list rather than result.first; both hold the same
                    // products here. A fetch that returns neither products nor an error calls
                    // neither listener.
                    productListListener?.invoke(originalProductList)
                } else if (result.second != null) {
                    productListError?.invoke(result.second!!)
                }
            }
        }
    }

    // Served from the external cache unless a refresh is requested or the cache is empty; the
    // fetch also overwrites productBlueprintList. A failed fetch leaves the cache unchanged and
    // returns the error.
    override suspend fun getExternalProductList(updateProductList: Boolean): Pair<List<Product>?, BelteriaError?> {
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

    // Fetches the direct catalog, stores it as originalProductList and, when favourites are given,
    // sets isFavourite on each product by exact, case-sensitive efaId match: favourite keys ["A"]
    // with products "A" and "B" give true and false. With favouriteTickets null the flags stay as
    // built. The products are changed in place, so the cache keeps the flags.
    private suspend fun requestDirectProductList(favouriteTickets: List<PersonalizationTicket>? = null): Pair<List<Product>?, BelteriaError?> {
        val productList = generateProductList()

        productList.first?.let {
            originalProductList = it

            if (favouriteTickets != null) {
                for (product in it) {
                    val item =
                        favouriteTickets.firstOrNull { favourite -> favourite.key == product.efaId }
                    product.isFavourite = item != null
                }
            }
        }

        return productList
    }

    // Same caching rule as getProductList, for the trip-result catalog; the cache is replaced
    // before the listener is called, and a result with neither products nor an error calls no
    // listener.
    override fun getTripResultsProductList(updateProductList: Boolean) {
        if (!updateProductList && originalTripResultsProductList.isNotEmpty()) {
            tripResultsProductListListener?.invoke(originalTripResultsProductList)
        } else {
            GlobalScope.launch(getDefaultDispatcher()) {
                val result = generateProductListForTripResults()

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

    // Rebuilds a purchasable product from a bought ticket. It needs originalProductList to be
    // loaded already and never fetches it; then it requires a validator for the ticket's tariff
    // and a catalog product for the ticket's id before the validator does the work.
    override fun getProductFromMyTicket(ticket: MyTicket) {
        GlobalScope.launch(getDefaultDispatcher()) {
            if (originalProductList.isEmpty()) {
                productFromMyTicket?.invoke(
                    null,
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Product list is not available"
                    )
                )
                return@launch
            }

            val tariffValidator = tariffValidators.findLast {
                it.tariffKey.equals(ticket.tariff, ignoreCase = true)
            }

            if (tariffValidator == null) {
                productFromMyTicket?.invoke(
                    null,
                    ProductDataFormError(
                        ProductDataFormErrorCodes.NotValidTariff.code,
                        "Tariff is not valid or available"
                    )
                )
                return@launch
            }

            // Only checks that the ticket maps to a catalog product; the product itself is not
            // used, since the validator receives the ticket and the whole list.
            val originalProduct = getOriginalProduct(
                DefaultProductDataForm(
                    efaId = ticket.ticketId, tariff = ticket.tariff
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

                // A null result from the validator reaches the listener as (null, null).
                productFromMyTicket?.invoke(result?.first, result?.second)
            } else {
                // The error message is empty, so only the code tells the caller why the ticket
                // cannot be repurchased.
                productFromMyTicket?.invoke(
                    null, TicketingError(
                        TicketingErrorCodes.NotDirectlyPurchasableProduct.code,
                        ""
                    )
                )
            }
        }
    }

    /* ------------------------- Product Validation ----------------------------*/
    override fun validateProduct(product: Product, isDirectPurchase: Boolean) {


        // Steps run in a fixed order and each failure ends the coroutine after one
        // productValidationErrorListener call: refresh ticket details, find the tariff validator,
        // validate, then set up the active child product if the product is purchasable. The
        // product is changed in place throughout. Ticket details are requested before the tariff
        // check, so an unknown tariff still causes one network request.
        GlobalScope.launch(defaultDispatcher) {
            // Only used for the debug log below.
            val originalProduct = originalProductList.firstOrNull { it.efaId == product.efaId }
            logger.debug { "Original product: $originalProduct" }
            logger.debug { "Current selected product: $product" }

            // refresh ticket details for the selected product
            refreshTicketDetails(product, isDirectPurchase)
                ?.also {
                    productValidationErrorListener?.invoke(it)
                    // Leaves the coroutine, not just the also block, so none of the later steps
                    // run.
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

            // A product that is not purchasable is not an error: its active child product is
            // cleared and the listener still gets a ValidationResult with false.
            var isPurchasable = product.isPurchasable()
            if (!isPurchasable) product.activeChildProduct = null
            else {
                logger.debug { "IsPurchased = $isPurchasable" }
                // set up the active child product and validate it
                tariffValidator.setUpActiveChildProduct(product, isDirectPurchase, efa)
                    ?.also {
                        isPurchasable = false
                        productValidationErrorListener?.invoke(it)
                        return@launch
                    }
            }


            logger.debug { "productValidationResult Product: $product" }

            // Reached only when every step passed; isPurchasable holds product.isPurchasable() as
            // read before the child setup.
            productValidationResultListener?.invoke(ValidationResult(product, isPurchasable))
        }
    }

    // Returns null on success and the network error otherwise; a response with neither details nor
    // error also returns null and changes nothing. The active child's efaId and area are sent when
    // a child is set, otherwise the product's efaId, with "" for a null tariff and the current
    // time when the product has no DateTime option.
    private suspend fun refreshTicketDetails(product: Product, isDirectPurchase: Boolean): BelteriaError? {
        // Null when the product has no option named DateTime; an option of another type under that
        // name would fail the cast.
        val requestedDateTime = product.searchForProductOption("DateTime") as DateTimeProductOption?
        val networkProvider = DefaultTicketingEfaNetworkProvider(efa)
        val response = networkProvider.requestTicketDetails(
            product.tariff ?: "",
            product.activeChildProduct?.efaId ?: product.efaId,
            requestedDateTime?.orderDateTime ?: DateTime(),
            product.activeChildProduct?.areaNumber
        )

        response.first?.also {
            // The main ticket detail is always replaced; outside direct purchase the child is
            // replaced by a copy carrying the new detail rather than changed in place.
            product.mainTicketDetail = it
            if (!isDirectPurchase && product.activeChildProduct != null) {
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

    // Reads validity_start_time as an "HHMM" string: "0730" gives hour 7 and minute 30, combined
    // with the year, month and day already in actualData. A missing key leaves the date unchanged;
    // a value that is not a String of at least four digits throws.
    private fun refreshDateTimeFromTicketDetails(
        requestedDateTime: DateTimeProductOption,
        ticketDetail: TicketDetail
    ) {
        val validityStartTime = "validity_start_time"
        if (ticketDetail.properties.containsKey(validityStartTime)) {
            val startTime = ticketDetail.properties[validityStartTime] as String
            val hoursString = startTime.substring(0, 2)
            val minuteString = startTime.substring(2, 4)

            // run reads year, month and day from the old actualData before the property is
            // replaced, which is why the reassignment happens inside the block.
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
        // The login check runs on the caller's thread before any coroutine starts; a logged-out
        // caller gets an empty list and NotLoggedIn through myTicketsListener only, not through
        // purchasedTicketsError.
        if (loginParameters == null) {
            myTicketsListener?.invoke(
                emptyList(),
                TicketingError(TicketingErrorCodes.NotLoggedIn.code, "User is not logged in")
            )
            return
        }
        // Without a shop backend the coroutine returns before any request and no listener is
        // called; index and maxNumber are passed to the server unchanged.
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
            // On error both listeners fire: purchasedTicketsError with the error and
            // myTicketsListener with the tickets the repository already holds.
            response.second?.also {
                purchasedTicketsError?.invoke(it)
                myTicketsListener?.invoke(myTicketRepository.myTickets, it)
                return@launch
            }
            response.first?.also { orderResults ->
                purchasedTicketsListener?.invoke(orderResults)
                // Converted tickets are saved before myTicketsListener runs; response.second is
                // always null here because the error branch returned above, and a response with
                // neither part calls no listener.
                val myTickets = myTicketRepository.convertOrderResultsToMyTickets(orderResults)
                myTicketRepository.saveMyTickets(myTickets)
                myTicketsListener?.invoke(myTickets, response.second)
            }
        }
    }

    // Runs synchronously on the caller's thread. It checks for a validator for the credit's
    // tariff, then for remaining quota, and the validator then reports through
    // productFromCreditListener itself; originalProductList is passed as cached and never fetched
    // here.
    override fun getProductFromCredit(creditTicket: CreditMyTicket) {
        // find tariff validator
        val tariffValidator = tariffValidators.lastOrNull { it.tariffKey.equals(creditTicket.tariff, true) } ?: run {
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

    // The image size is logged before the login check; when logged out the method returns without
    // calling any listener. uploadPermitListener receives whatever id list the provider returns.
    override fun uploadPermit(imageByteArray: ByteArray) {
        logger.debug("UploadPermit") { "Image size: ${imageByteArray.size} bytes" }
        loginParameters ?: return

        GlobalScope.launch(defaultDispatcher) {
            val ids = DefaultPersonalizationNetworkProvider(personalizationBackend!!).uploadPermitImage(
                imageByteArray,
                loginParameters!!.accessToken
            )

            uploadPermitListener?.invoke(ids)
        }
    }

    // An empty token is ignored without any callback; otherwise the token and expiresIn are handed
    // to the token provider as given.
    override fun login(token: String, expiresIn: Long) {
        if (token.isEmpty()) return

        tokenOfflineProvider.saveLoginParameters(
            LoginParameters(
                token, expiresIn
            )
        )
    }

    // Deletes the token first, then clears stored tickets and barcodes; the shopping cart and the
    // cached product lists are left as they are.
    override fun logout() {
        tokenOfflineProvider.deleteToken()
        myTicketRepository.clearRepository()
    }

    override fun isLoggedIn(): Boolean = tokenOfflineProvider.hasLoginParameters()

    // Needs no login, only a shop backend; without one the coroutine ends with no callback. A
    // redeemed voucher clears the cart's voucher, an unredeemed one becomes the cart's voucher,
    // and the listener receives the voucher in both cases.
    override fun validateVoucher(voucherCode: String) {
        GlobalScope.launch(defaultDispatcher) {
            val pair = shopBackend?.let {
                DefaultShopNetworkProvider(it).checkVoucherStatus(voucherCode)
            } ?: return@launch

            if (pair.second != null) {
                voucherStatusError?.invoke(pair.second!!)
            } else if (pair.first != null) {
                shoppingCart.voucher = if (pair.first!!.redeemed) null else pair.first
                voucherStatusListener?.invoke(pair.first!!)
            }
        }
    }

    // Login is checked first, then a barcode already stored for the purchase id, where an empty
    // string counts as not stored; only then is the server asked. A barcode fetched from the
    // server is passed on but not saved in the repository here.
    override fun getTicketBarcode(id: Long) {
        if (loginParameters == null) {
            qrCodeError?.invoke(
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        if (myTicketRepository.getBarcodeForPurchaseId(id.toString()).isNotEmpty()) {
            qrCodeListener?.invoke(myTicketRepository.getBarcodeForPurchaseId(id.toString()))
            return
        }

        GlobalScope.launch(defaultDispatcher) {
            val pair = shopBackend?.let {
                DefaultShopNetworkProvider(it).requestQRCode(
                    id,
                    loginParameters!!.accessToken
                )
            } ?: return@launch

            // Logs only the error half, which is null on success.
            logger.debug { "requestQRCode error: ${pair.second}" }

            if (pair.second != null) {
                qrCodeError?.invoke(pair.second!!)
            } else if (pair.first != null) {
                qrCodeListener?.invoke(pair.first!!)
            }
        }
    }

    // Both checks run on the caller's thread, login first and then product.isPurchasable(); a
    // response with neither result nor error calls no listener.
    override fun saveExternalProduct(product: Product, userId: Long) {
        if (loginParameters == null) {
            saveExternalProductListener?.invoke(
                null,
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        if(!product.isPurchasable()) {
            saveExternalProductListener?.invoke(
                null,
                TicketingError(
                    TicketingErrorCodes.ProductNotPurchasable.code,
                    "Product to add is not purchasable"
                )
            )
            return
        }

        GlobalScope.launch(defaultDispatcher) {
            val pair = DefaultPersonalizationNetworkProvider(personalizationBackend!!).saveExternalProduct(
                product,
                userId,
                loginParameters!!.accessToken
            )

            when {
                pair.second != null -> {
                    saveExternalProductListener?.invoke(null, pair.second!!)
                }
                pair.first != null -> {
                    // The server's result is converted to ExternalMyTicket before it reaches the
                    // listener.
                    saveExternalProductListener?.invoke(pair.first!!.toExternalMyTicket(), null)
                }
            }
        }
    }

    // Same login rule as saveExternalProduct; each returned item is converted to ExternalMyTicket,
    // and a response with neither list nor error calls no listener.
    override fun getExternalProducts() {
        if (loginParameters == null) {
            getExternalProductsListener?.invoke(
                null,
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        GlobalScope.launch(defaultDispatcher) {
            val pair = DefaultPersonalizationNetworkProvider(personalizationBackend!!).requestSavedExternalProducts(
                loginParameters!!.accessToken
            )

            when {
                pair.second != null -> {
                    getExternalProductsListener?.invoke(null, pair.second!!)
                }
                pair.first != null -> {
                    getExternalProductsListener?.invoke(pair.first?.map { it.toExternalMyTicket() }?.toList(), null)
                }
            }
        }
    }

    // Unlike the save and list methods, the provider's pair is passed through unchanged, so the
    // listener can receive (null, null).
    override fun deleteExternalProduct(
        externalMyTicketId: String
    ) {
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

    // Returns copies of catalog products flagged isFavourite, in the order of the server's
    // favourites. A favourite matches when efaId and tariff both equal its key and tariff ignoring
    // case, so key "x1" with tariff "vrr" matches a product "X1" with tariff "VRR"; favourites
    // with no catalog match are dropped. The cached list itself is not changed.
    override suspend fun getFavouriteProducts(): Pair<List<Product>?, BelteriaError?> {
        if (loginParameters == null) return Pair(null, CommonError(
            CommonErrorCodes.Unauthorized.code,
            ""
        ))

        // Loads the catalog only when nothing is cached, without favourite marking; only an error
        // stops here, so a fetch with neither products nor error continues with an empty list and
        // finds no matches.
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

        // A favourites response with neither list nor error ends as InternalError.
        return getPpTicketsResult.first?.let { ppTickets ->
            val favouriteProducts = mutableListOf<Product>()
            for (ticket in ppTickets) {
                val product = originalProductList.firstOrNull { it.efaId.equals(ticket.key, ignoreCase = true) && it.tariff.equals(ticket.tariff, ignoreCase = true) }
                product?.let { favouriteProducts.add(it.copy(isFavourite = true)) }
            }

            Pair(favouriteProducts, null)
        } ?: Pair(null, CommonError(CommonErrorCodes.InternalError.code, ""))
    }

    // Resolves the product to its catalog entry first, so the returned product is a copy of the
    // catalog item, not the argument. A product already among the favourites, matched by efaId
    // only and case-sensitively, is returned flagged without sending an add request.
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

        // When the favourites response has no list and no error, the add request is still sent.
        getPpTicketsResult.first?.let { ppTickets ->
            val favourite = ppTickets.firstOrNull { it.key == product.efaId }
            if (favourite != null) {
                return Pair(productToAdd.copy(isFavourite = true), null)
            }
        }

        val result = networkProvider.addFavouriteProduct(productToAdd, userId, loginParameters!!.accessToken)

        // Success is judged by a non-null result; a response with neither part returns (null,
        // null).
        return result.first?.let {
            Pair(productToAdd.copy(isFavourite = true), null)
        } ?: Pair(null, result.second)
    }

    // Mirrors addFavouriteProduct: resolve the catalog product, fetch favourites, then remove by
    // the favourite's id; the returned copy has isFavourite false both after a removal and when
    // the product was never a favourite.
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

        // The favourite entry's own id, as a string, identifies what to remove, not the product's
        // efaId.
        val deleteTicketResult = networkProvider.removeFavouriteProduct(favourite!!.id.toString(), loginParameters!!.accessToken)

        return deleteTicketResult.second?.let {
            Pair(null, it)
        } ?: Pair(productToAdd.copy(isFavourite = false), null)
    }

    // Logged out: the listener gets an empty list and Unauthorized at once. Logged in without a
    // shop backend: nothing is called. A non-empty result clears the cart and saves the tickets
    // before the listener gets them; an empty result leaves cart and repository alone but still
    // notifies with an empty list.
    override fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload) {
        loginParameters?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                logger.debug("SendCreateOrderResult") { "payload: $payload" }
                shopBackend?.let {
                    // Login state is read again when the request is actually sent
                    val accessToken = loginParameters!!.accessToken
                    val networkProvider = DefaultShopNetworkProvider(backend = it)
                    networkProvider.requestCreateOrderResult(payload, accessToken)
                        .let { (response, error) ->
                            if (error != null) {
                                createOrderResultListener?.invoke(listOf(), error)
                                return@launch
                            }

                            // A response with neither list nor error calls no listener.
                            response?.let {
                                logger.debug { "CreateOrderResultInfo: $it" }
                                val orderResults = it
                                val myTickets =
                                    myTicketRepository.convertOrderResultsToMyTickets(orderResults)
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

    // Sends the CiBo payload like sendCreateOrderResultPayload but leaves the cart and repository
    // untouched; an error reaches createCiBoOrderListener with an empty CreateCiBoOrderResult, and
    // a response with neither part calls no listener.
    override fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload) {
        loginParameters?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                logger.debug("SendCreateCiBoOrderResult") { "payload: $payload" }
                shopBackend?.let {
                    val accessToken = loginParameters!!.accessToken
                    val networkProvider = DefaultShopNetworkProvider(backend = it)
                    networkProvider.requestCreateCiBoOrder(payload, accessToken)
                        .let { (response, error) ->

                            if (error != null) {
                                createCiBoOrderListener?.invoke(
                                    CreateCiBoOrderResult(null, null),
                                    error
                                )
                            } else {
                                if (response != null) {
                                    logger.debug { "CreateCiBoOrderResultInfo: $response" }
                                    createCiBoOrderListener?.invoke(response.toCreateCiBoOrderResult(), null)
                                }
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

    // Logged out: createOrderError gets NotLoggedIn on the caller's thread. An empty cart answers
    // with no tickets and an empty redirect without any request, and a missing shop backend ends
    // with no callback. Each cart item's product generates one order, and all are sent together
    // with the cart's voucher.
    override fun purchaseShoppingCart() {
        loginParameters?.let { _ ->
            GlobalScope.launch(defaultDispatcher) {
                if (shoppingCart.isEmpty()) {
                    createOrderListener?.invoke(CreateOrderRequestResult(listOf(), ""))
                    return@launch
                }

                logger.debug("ShoppingCart") { "purchase: $shoppingCart" }
                shopBackend?.let {
                    val orders = shoppingCart.getShoppingCartItems().map { shoppingCartItem ->
                        shoppingCartItem.product.generateOrder()
                    }
                    val accessToken = loginParameters!!.accessToken
                    val voucher = shoppingCart.voucher
                    val networkProvider = DefaultShopNetworkProvider(backend = it)
                    networkProvider.createOrders(orders, voucher, accessToken)
                        .let { (createOrderResponse, error) ->
                            if (error != null) {
                                createOrderError?.invoke(error)
                                return@launch
                            }

                            createOrderResponse?.let { response ->
                                logger.debug { "ResponseInfo: $response" }
                                // Missing orders or redirect URL become empty values, so the
                                // result always carries both.
                                val orders = response.orders ?: emptyList()
                                var redirectUrl = response.redirectUrl ?: ""
                                val tickets = myTicketRepository.convertOrderResultsToMyTickets(orders)
                                // The cart is cleared and tickets saved only when no redirect URL
                                // came back and at least one order did: an empty URL with two
                                // orders clears the cart, while any non-empty URL keeps the cart
                                // and hands the URL to the caller along with the converted
                                // tickets.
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
            createOrderError?.invoke(
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
        }
    }


    // Answers from the cached trip-result list on the caller's thread and never fetches it; the
    // lookup uses isDirectPurchase false.
    override fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Boolean {
        val product = getOriginalProduct(productDataForm, originalTripResultsProductList, false)
        return product != null
    }

    // Same check against the cached direct catalog, with isDirectPurchase true.
    override fun isDirectlyPurchasable(productDataForm: ProductDataForm): Boolean {
        val product = getOriginalProduct(productDataForm, originalProductList, true)
        return product != null
    }

    // Delegates to the last validator whose tariffKey matches the form's tariff ignoring case;
    // with no such validator the result is null without any search.
    private fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        return tariffValidators.findLast { it.tariffKey.equals(productDataForm.tariff, true) }
            ?.getOriginalProduct(productDataForm, productList, isDirectPurchase)
    }

    /**
      * Runs a ProductDataForm through Tariff Validation.
      *
      * @param productDataForm The ProductDataForm that gets validated.
      */
    override fun validateProductDataForm(productDataForm: ProductDataForm) {

        // The trip-result list is fetched here only when empty, and a failed fetch is ignored, so
        // the validator then works on the still-empty list. The validator reports through
        // productDataFormValidationListener itself; only an unknown tariff is reported from here.
        GlobalScope.launch(getDefaultDispatcher()) {
            // Generate the trip result product list if no products have been loaded yet
            if (originalTripResultsProductList.isEmpty()) {
                val tripResultsProductList = this@VRRTicketManager.generateProductListForTripResults().first

                if (tripResultsProductList != null) {
                    originalTripResultsProductList = tripResultsProductList
                }
            }

            val tariffValidator = this@VRRTicketManager.tariffValidators.findLast {
                it.tariffKey.equals(productDataForm.tariff, true)
            }

            if (tariffValidator == null) {
                productDataFormValidationListener?.invoke(null, ProductDataFormError(ProductDataFormErrorCodes.NotValidTariff.code, "Tariff is not valid or available"))
                return@launch
            }

            tariffValidator.validateProductDataForm(
                productDataForm,
                originalTripResultsProductList,
                productDataFormValidationListener
            )
        }
    }

    /**
      * Loads the trip result product list and generates its Products.
      */
    private suspend fun generateProductListForTripResults(): Pair<List<Product>?, BelteriaError?> {
        val startTime = DateTime()
        // Same "?_" plus epoch-seconds suffix as the direct catalog, so each request URL differs.
        val productListUrl = "${productNaListUrl}?_${startTime.secondsSince1970}"
        // Goes to standard output through println, not the logger, so the log level does not
        // suppress it.
        println("PRODUCT LIST URL: $productListUrl")
        val httpRequest = TripResultProductListRequest()
        val tripResultProductListResponse =
            httpRequest.run(fullUrl = productListUrl)

        val error: CommonError? = tripResultProductListResponse.error()
        // Success needs both no error and data; without data the error may also be null, giving
        // (null, null), which the callers above treat as neither success nor failure.
        return if (error == null && tripResultProductListResponse.data != null) {
            // Blueprints are stored in the companion before the product list is built, since the
            // builder reads that field.
            tripResultsProductBlueprintList = tripResultProductListResponse.data?.products ?: emptyList()
            val productList = generateTripResultProductListFromBlueprint()
            Pair(productList, null)
        } else {
            Pair(null, error)
        }
    }

    /**
      * Generate the product List from the direct product GET call.
      *
      * @return List of [Product]'s
      */
    private suspend fun generateProductList(isExternal: Boolean = false): Pair<List<Product>?, BelteriaError?> {
        val startTime = DateTime()

        val httpRequest = DirectProductListRequest()
        val productListUrl = "${productDirectListUrl}?_${startTime.secondsSince1970}"
        val productListResponse =
            httpRequest.run(fullUrl = productListUrl)

        logger.debug { "PRODUCT LIST RESPONSE: $productListResponse" }

        val error: CommonError? = productListResponse.error()
        return if (error == null && productListResponse.data != null) {
            // Overwritten for external fetches too; generateProductListFromBlueprint reads this
            // field, so only the isExternal flag separates the two product lists.
            productBlueprintList = productListResponse.data?.products ?: emptyList()
            val productList = generateProductListFromBlueprint(isExternal)
            Pair(productList, null)
        } else {
            Pair(null, error)
        }
    }

    /**
      * Generate a Product-List from the received TripResultProductBlueprintList for the trip result
      *
      * @return List of [Product]'s
      */
    private fun generateTripResultProductListFromBlueprint(): List<Product> {
        if (tripResultsProductBlueprintList.isEmpty()) return emptyList()

        val productList = mutableListOf<Product>()
        for (blueprint in tripResultsProductBlueprintList) {
            // Keeps a blueprint only inside its validity window, both ends inclusive, with
            // validUntil null meaning no end: a blueprint valid from yesterday with no validUntil
            // is kept, one whose validUntil has passed is skipped. DateTime() is taken afresh for
            // each comparison.
            if (DateTime() >= blueprint.validFrom &&
                (blueprint.validUntil == null || DateTime() <= blueprint.validUntil)
            ) {
                val tariff = blueprint.tariff
                val tariffGroup = blueprint.efaId ?: ""
                val productDescription = parseTranslatedText(blueprint.description)
                val productShortDescription = parseTranslatedText(blueprint.shortDescription)
                val productName = blueprint.name ?: ""

                //Generate Base Price Information from the Blueprint's Childs
                val basePrice: Price =
                    getFromPriceBasedOnChildren(blueprint)

                // Trip-result options come from generateTripResultsProductOptions, not from a
                // tariff validator, so they follow the key rules in that method.
                val configurableOptions: List<ProductOption<*>> = generateTripResultsProductOptions(
                    blueprint,
                    blueprint.configurableOptionsBlueprint
                )

                val customOptionalOptions: List<ProductOption<*>> =
                    generateTripResultsProductOptions(blueprint, blueprint.customOptionsOptionalBlueprint)
                val customRequiredOptions: List<ProductOption<*>> =
                    generateTripResultsProductOptions(blueprint, blueprint.customOptionsRequiredBlueprint)

                // Child products are built with isExternal false.
                val childProducts = this.generateChildProducts(blueprint)

                // A missing totalCredit becomes 1.
                val minimumCredit: Int = blueprint.totalCredit ?: 1

                val creditRestrictions: CreditRestrictions? = blueprint.creditRestrictions

                // Unlike the direct catalog, no sort, category or external-purchase flag is
                // passed, so those keep the Product defaults.
                val product = Product(
                    tariff,
                    tariffGroup,
                    productDescription,
                    productName,
                    productShortDescription,
                    basePrice,
                    configurableOptions = configurableOptions,
                    customRequiredOptions = customRequiredOptions,
                    customOptionalOptions = customOptionalOptions,
                    childProducts = childProducts,
                    totalCredit = minimumCredit,
                    creditRestrictions = creditRestrictions
                )

                // Only IsRelevantForContext can end up in these properties.
                val customProperties = generateCustomProperties(blueprint)
                product.customProperties = customProperties
                productList.add(product)
            }
        }

        return productList
    }

    /**
      * Generate a Product-List from the Response.
      *
      * @return List of [Product]'s
      */
    private fun generateProductListFromBlueprint(isExternal: Boolean = false): List<Product> {
        if (productBlueprintList.isEmpty()) return emptyList()

        val productList = mutableListOf<Product>()
        for (blueprint in productBlueprintList) {
            // Same inclusive validity window as the trip-result builder.
            if (DateTime() >= blueprint.validFrom &&
                (blueprint.validUntil == null || DateTime() <= blueprint.validUntil)
            ) {
                val tariff = blueprint.tariff
                val tariffGroup = blueprint.efaId ?: ""
                val productDescription = parseTranslatedText(blueprint.description)
                val productShortDescription = parseTranslatedText(blueprint.shortDescription)
                val productName = blueprint.name ?: ""

                //Generate Base Price Information from the Blueprint's Childs
                val basePrice = getFromPriceBasedOnChildren(blueprint)

                // Options are built by the validator matching the blueprint's tariff; with no
                // matching validator each option list is empty.
                val configurableOptions: List<ProductOption<*>> = generateProductOptions(
                    blueprint,
                    blueprint.configurableOptionsBlueprint,
                    isExternal
                )
                // Only the required custom options pass areOptionsEnabled = false. The other two calls
                // use the default.
                val customRequiredOptions: List<ProductOption<*>> = generateProductOptions(
                    blueprint,
                    blueprint.customOptionsRequiredBlueprint,
                    isExternal,
                    areOptionsEnabled = false
                )
                val customOptionalOptions: List<ProductOption<*>> = generateProductOptions(
                    blueprint,
                    blueprint.customOptionsOptionalBlueprint,
                    isExternal
                )

                val childProducts: List<ChildProduct> =
                    this.generateChildProducts(blueprint, isExternal)

                val minimumCredit: Int = blueprint.totalCredit ?: 1

                val sort: Int = blueprint.sort
                val productCategory: ProductCategory? = generateProductCategory(blueprint)
                // Read from the ExternalPurchase entry of the configurable options blueprint; the
                // category comes from the blueprint's category data.
                val externalPurchase = checkCanBePurchasedExternally(blueprint)
                val creditRestrictions: CreditRestrictions? = blueprint.creditRestrictions

                val product = Product(
                    tariff,
                    tariffGroup,
                    productDescription,
                    productName,
                    productShortDescription,
                    basePrice,
                    configurableOptions = configurableOptions,
                    customRequiredOptions = customRequiredOptions,
                    customOptionalOptions = customOptionalOptions,
                    childProducts = childProducts,
                    totalCredit = minimumCredit,
                    sort = sort,
                    productCategory = productCategory,
                    canBePurchasedExternally = externalPurchase,
                    creditRestrictions = creditRestrictions
                )

                val customProperties = generateCustomProperties(blueprint)
                product.customProperties = customProperties
                productList.add(product)
            }
        }

        return productList
    }

    /**
      * Check if the ProductBlueprint contains a "ExternalPurchase" Property.
      *
      * @param productBlueprint Blueprint that gets checked
      * @return Boolean if the [Product] can be purchased externally
      */
    private fun checkCanBePurchasedExternally(productBlueprint: ParentProductBlueprint): Boolean {
        var externalPurchase = false

        // Any exception while reading the flag, such as a value that cannot be read as a boolean,
        // is swallowed and leaves false; a missing options object or key also gives false.
        try {
            if (productBlueprint.configurableOptionsBlueprint?.containsKey("ExternalPurchase") == true) {
                externalPurchase =
                    productBlueprint.configurableOptionsBlueprint?.get("ExternalPurchase")?.jsonPrimitive?.boolean
                        ?: false
            }
        } catch (ignore: Exception) {
        }

        return externalPurchase
    }

    // Null when the blueprint has no category data. Name and Description may be a plain string or
    // a translation object resolved by parseTranslatedText, and any other shape gives ""; JsonNull
    // is a JsonPrimitive, so an explicit null takes the first branch. A missing Sort becomes -1
    // and missing Tariff or TariffDisplay become ""; a Sort that is not an integer throws, and
    // nothing here catches it.
    private fun generateProductCategory(productBlueprint: ParentProductBlueprint): ProductCategory? {
        return productBlueprint.productCategoryBlueprint?.let { categoryData ->
            val name = when (val namePrimitive = categoryData["Name"]) {
                is JsonPrimitive -> namePrimitive.content
                is JsonObject -> parseTranslatedText(namePrimitive.toStringMap())
                else -> ""
            }
            val description = when (val descPrimitive = categoryData["Description"]) {
                is JsonPrimitive -> descPrimitive.content
                is JsonObject -> parseTranslatedText(descPrimitive.toStringMap())
                else -> ""
            }
            val sort = categoryData["Sort"]?.jsonPrimitive?.int ?: -1
            val tariff = categoryData["Tariff"]?.jsonPrimitive?.content ?: ""
            val tariffDisplay = categoryData["TariffDisplay"]?.jsonPrimitive?.content ?: ""

            ProductCategory(sort, tariff, tariffDisplay, description, name)
        }
    }

    //region utils

    private fun generateChildProducts(
        productBlueprint: ParentProductBlueprint,
        isExternal: Boolean = false
    ): List<ChildProduct> {
        // Each blueprint child maps to one ChildProduct with defaults for missing fields: efaId
        // and name "", price 0.0, no price levels, and the first persons entry as passenger count,
        // so persons [2, 4] gives 2 and a missing or empty list gives 1. Required options are
        // built disabled and optional ones enabled, through the parent's tariff validator.
        return productBlueprint.childProducts.map {
            ChildProduct(
                efaId = it.efaId ?: "",
                description = parseTranslatedText(it.description),
                name = it.name ?: "",
                shortDescription = parseTranslatedText(it.shortDescription),
                priceLevels = it.priceLevels ?: emptyList(),
                price = Price(total = it.price ?: 0.0),
                numberOfPassenger = it.persons?.firstOrNull() ?: 1,
                customRequiredOptions = generateProductOptionsForChildProduct(
                    blueprintListObject = it.customOptionsRequiredBlueprint,
                    tariff = productBlueprint.tariff,
                    isExternal = isExternal,
                    areOptionsEnabled = false
                ),
                customOptionalOptions = generateProductOptionsForChildProduct(
                    blueprintListObject = it.customOptionsOptionalBlueprint,
                    tariff = productBlueprint.tariff,
                    isExternal = isExternal,
                    areOptionsEnabled = true
                ),
                creditRestrictions = it.creditRestrictions,
                jpOnly = it.jpOnly
            )
        }
    }

    // Picks DEFAULT_KEY first, then TicketManager.selectedLanguage, then
    // TicketManager.fallbackLanguage, else "": with {"de": "A", "en": "B"} and selectedLanguage
    // "en" the result is "B", but a DEFAULT_KEY entry would win over both. A null map gives "",
    // and every call logs the whole map.
    private fun parseTranslatedText(translation: Map<String, String>?): String {
        logger.debug { "translation $translation" }
        return translation?.let {
            when {
                translation.containsKey("DEFAULT_KEY") -> translation["DEFAULT_KEY"]!!
                translation.containsKey(TicketManager.selectedLanguage) -> translation[TicketManager.selectedLanguage]!!
                translation.containsKey(TicketManager.fallbackLanguage) -> translation[TicketManager.fallbackLanguage]!!
                else -> ""
            }
        } ?: ""
    }

    private fun getFromPriceBasedOnChildren(blueprint: ParentProductBlueprint): Price {
        return Price(0.0)
    }

    // Yields an empty JSON object unless the configurable options hold IsRelevantForContext as
    // true; false, a missing key or no options object add nothing.
    private fun generateCustomProperties(blueprint: ParentProductBlueprint): JsonObject {
        val returnVal = mutableMapOf<String, Any>().apply {
            if (blueprint.configurableOptionsBlueprint?.containsKey("IsRelevantForContext") == true
                && blueprint.configurableOptionsBlueprint?.get("IsRelevantForContext")?.jsonPrimitive?.boolean == true
            ) {
                put("IsRelevantForContext", true)
            }
        }
        return returnVal.toJsonObject()
    }

    // Returns an empty list when the option blueprint is null or no validator matches the tariff;
    // otherwise the matching validator builds the options and also receives the whole parent
    // blueprint.
    private fun generateProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject?,
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {
        blueprintListObject ?: run {
            return emptyList()
        }
        return tariffValidators.lastOrNull {
            it.tariffKey.equals(blueprintObject.tariff, ignoreCase = true)
        }?.generateConfigurableAndCustomProductOptions(
            blueprintObject = blueprintObject,
            blueprintListObject = blueprintListObject,
            isExternal = isExternal,
            areOptionsEnabled = areOptionsEnabled
        ) ?: emptyList()
    }

    // Child variant: the validator builds only custom options and receives just the tariff, not a
    // parent blueprint.
    private fun generateProductOptionsForChildProduct(
        blueprintListObject: JsonObject?,
        tariff: String?,
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {
        blueprintListObject ?: run {
            return emptyList()
        }
        return tariffValidators.lastOrNull {
            it.tariffKey.equals(tariff, ignoreCase = true)
        }?.generateCustomProductOptions(
            blueprintListObject = blueprintListObject,
            isExternal = isExternal,
            areOptionsEnabled = areOptionsEnabled
        ) ?: emptyList()
    }

    // Builds the product options for trip results from the blueprint's option list
    private fun generateTripResultsProductOptions(
        blPrint: ParentProductBlueprint,
        blueprintListObject: JsonObject?
    ): List<ProductOption<*>> {
        blueprintListObject ?: run {
            return emptyList()
        }

        // Options are added in the order of the checks below, not in the JSON key order, and each
        // key adds at most one option.
        val returnVal = mutableListOf<ProductOption<*>>().apply {
            if (blueprintListObject.containsKey("AuthorizationRequired")) {
                // Added only when the value is true; a present key holding false adds nothing.
                if (blueprintListObject["AuthorizationRequired"]?.jsonPrimitive?.boolean!!) {
                    add(AuthorizationPermissionProductionOption(initialData = null))
                }
            }
            if (blueprintListObject.containsKey("PriceLevel")) {
                // Added unless the value is a JSON object whose Hidden is true; the option starts
                // with no available price levels.
                blueprintListObject["PriceLevel"].let {
                    // Anything but a JsonObject with "Hidden" set adds the option
                    if (it !is JsonObject || !it.containsKey("Hidden") || !it["Hidden"]!!.jsonPrimitive.boolean) {
                        add(PriceLevelProductionOption(availablePriceLevels = mutableListOf()))
                    }
                }
            }
            if (blueprintListObject.containsKey("Persons")) {
                // Collects the first persons entry of each child, skipping children without
                // persons, then drops duplicates and sorts: children with [1], [2] and [1] give
                // [1, 2].
                blPrint.childProducts.mapNotNull {
                    it.persons?.first()
                }.distinct().sorted().apply {
                    add(PassengerCountProductOption(availableNumberOfPassengers = this))
                }
            }
            if (blueprintListObject.containsKey("OriginStop")) {
                when (blueprintListObject["OriginStop"]) {
                    is JsonNull -> {
                        add(StartStopProductOption())
                    }
                    // Only add if the "Hidden" flag is present and not set
                    else -> {
                        (blueprintListObject["OriginStop"] as JsonObject?).let {
                            // A missing Hidden key skips the option: {"Hidden": false} adds it,
                            // while {} and {"Hidden": true} do not.
                            if (it?.containsKey("Hidden") != false && it?.get("Hidden")?.jsonPrimitive?.boolean != true) {
                                add(StartStopProductOption().apply {
                                    (it?.get("Filter") as JsonObject?)?.let {
                                        filter = it.toStringMap()
                                    }
                                })
                            }
                        }
                    }
                }
            }
            if (blueprintListObject.containsKey("DestinationStop")) {
                when (blueprintListObject["DestinationStop"]) {
                    is JsonNull -> {
                        add(EndStopProductOption())
                    }
                    else -> {
                        (blueprintListObject["DestinationStop"] as JsonObject?).let {
                            // Same Hidden rule as OriginStop, but no filter is taken over.
                            if (it?.containsKey("Hidden") != false && it?.get("Hidden")?.jsonPrimitive?.boolean != true) {
                                add(EndStopProductOption())
                            }
                        }
                    }
                }
            }
            if (blueprintListObject.containsKey("ValidFrom")) {
                // Any value, even null, adds a date and time fixed to the moment the list is
                // built.
                add(DateTimeProductOption.createFixedDateAndTime(fixedDate = DateTime(), fixedTime = DateTime()))
            }
            // The default here is the opposite of the stop options: the option is added for null
            // and for an object without Hidden, and skipped only when Hidden is true, so {} adds
            // it.
            if (blueprintListObject.containsKey("RelationId")
                && (blueprintListObject["RelationId"] is JsonNull
                        || (blueprintListObject["RelationId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(RelationIdValueProductionOption())
            }
            // Same rule as RelationId; this and the following zone options are added disabled.
            if (blueprintListObject.containsKey("OriginZoneName")
                && (blueprintListObject["OriginZoneName"] is JsonNull
                        || (blueprintListObject["OriginZoneName"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(OriginZoneNameProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("OriginZoneId")
                && (blueprintListObject["OriginZoneId"] is JsonNull
                        || (blueprintListObject["OriginZoneId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(OriginZoneIdProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("TargetZoneName")
                && (blueprintListObject["TargetZoneName"] is JsonNull
                        || (blueprintListObject["TargetZoneName"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(TargetZoneNameProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("TargetZoneId")
                && (blueprintListObject["TargetZoneId"] is JsonNull
                        || (blueprintListObject["TargetZoneId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(TargetZoneIdProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("EavCode")) {
                add(EavCodeProductOption().apply { isEnabled = false })
            }
            // A non-null value's content becomes both initial and actual data, and the option is
            // disabled.
            if (blueprintListObject.containsKey("PriceLevelCode")
                && blueprintListObject["PriceLevelCode"] !is JsonNull
            ) {
                blueprintListObject["PriceLevelCode"]?.jsonPrimitive?.content.let {
                    add(PriceLevelCodeProductOption(initialData = it, actualData = it).apply { isEnabled = false })
                }
            }
            if (blueprintListObject.containsKey("AreaChoice")) {
                // No null check here: the content of whatever value is present becomes both
                // initial and actual data.
                blueprintListObject["AreaChoice"]?.jsonPrimitive?.content.let {
                    add(AreaChoiceProductOption(initialData = it, actualData = it).apply { isEnabled = false })
                }
            }
            if (blueprintListObject.containsKey("ProductNumber")) {
                add(ProductNumberProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("RouteAreas")) {
                add(RouteAreasProductOption().apply { isEnabled = false })
            }
            if (blueprintListObject.containsKey("TicketHolder")) {
                // Added enabled, unlike the zone, code, area and route options around it.
                add(PassengerInfoProductOption())
            }
            if (blueprintListObject.containsKey("ExtraTariffArea")) {
                add(ExtraTariffAreasProductOption().apply { isEnabled = false })
            }
        }

        return returnVal
    }

    //endregion
}
