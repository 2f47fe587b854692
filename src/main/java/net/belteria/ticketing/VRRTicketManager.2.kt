package net.belteria.ticketing

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LoggingLevel
import net.belteria.efa.model.EFA
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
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
    productDataFormValidationListener: ((Product, BelteriaError?) -> Unit)? = null,
    productFromCreditListener: ((Product, BelteriaError?) -> Unit)? = null,
    saveExternalProductListener: ((ExternalMyTicket, BelteriaError?) -> Unit)? = null,
    deleteExternalProductListener: ((String, BelteriaError?) -> Unit)? = null,
    getExternalProductsListener: ((List<ExternalMyTicket>, BelteriaError?) -> Unit)? = null,
    productFromMyTicket: ((Product, BelteriaError?) -> Unit)? = null,
    createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    createCiBoOrderListener: ((CreateCiBoOrderResult, BelteriaError?) -> Unit)? = null
) : TicketManager {

    // Every listener may be null and can be replaced after construction, so callers must allow for
    // a callback being absent or swapped.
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

    override var productDataFormValidationListener: ((Product, BelteriaError?) -> Unit)?

    override var productFromCreditListener: ((Product, BelteriaError?) -> Unit)?

    override var saveExternalProductListener: ((ExternalMyTicket, BelteriaError?) -> Unit)?

    override var deleteExternalProductListener: ((String, BelteriaError?) -> Unit)?

    override var getExternalProductsListener: ((List<ExternalMyTicket>, BelteriaError?) -> Unit)?

    override var productFromMyTicket: ((Product, BelteriaError?) -> Unit)?

    override var createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)?

    override var createCiBoOrderListener: ((CreateCiBoOrderResult, BelteriaError?) -> Unit)?

    private var efa: EFA

    // Both URLs are always assigned in init, so they are never read uninitialised.
    private var productDirectListUrl: String
    private var productNaListUrl: String

    // Read-only after construction; later changes to the validators require a new manager.
    private val tariffValidators: List<TariffValidator>

    // Created in init and shared with myTicketRepository.
    private var tokenOfflineProvider: TokenOfflineProvider;
    private var myTicketRepository: MyTicketRepository;

    // Each constructor argument is copied into its overridable property before any of those
    // properties are read, so the checks below see the values that were passed in.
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
            // When efaBackend is null, requests go to this fixed host and path; any efaBackend
            // passed in replaces it entirely through toEFA().
            EFA("live", "https", "nt-test.transit.example", "/cibo-lib")
        } else {
            // The double-bang cannot fail here because the branch is only taken when efaBackend
            // was non-null on the line above.
            this.efaBackend!!.toEFA()
        }
        // Both product list URLs are fixed and do not depend on efaBackend or shopBackend.
        this.productDirectListUrl = "https://service-test.ticketing.example/MS_STATIC/region/products/classic/dv.json";
        this.productNaListUrl = "https://service-test.ticketing.example/MS_STATIC/region/products/classic/na.json";

        // The validators are created once per manager, and the list order is fixed here.
        this.tariffValidators = listOf(
            VRRTariffValidator(),
            WTBTariffValidator(),
            NRWTariffValidator(),
            VRSTariffValidator(),
            AVVTariffValidator()
        )

        // One token provider instance is both kept on the manager and passed into the repository,
        // so both work on the same token provider.
        tokenOfflineProvider = TokenOfflineProviderImpl()
        // The same barcode provider is handed to the my-ticket provider and to the repository, so
        // both read and write through one instance.
        val barcodeOfflineProvider = BarcodeOfflineProviderImpl()
        // shopBackend is force-unwrapped, so constructing a manager with a null shopBackend throws
        // a NullPointerException here, even though the parameter type allows null and has no
        // default.
        val networkProvider = DefaultShopNetworkProvider(this.shopBackend!!)
        val myTicketProvider = MyTicketOfflineProviderImpl(barcodeOfflineProvider)

        // The repository needs the barcode, my-ticket, network and token providers, so it can only
        // be created after all four exist.
        myTicketRepository =
            MyTicketRepositoryImpl(
                barcodeOfflineProvider,
                myTicketProvider,
                networkProvider,
                tokenOfflineProvider
            )

        // The fallback is applied after the repository is built, so only later reads of
        // personalizationBackend see it; a non-null backend passed in is kept unchanged.
        if (this.personalizationBackend == null) {
            this.personalizationBackend =
                PersonalizationBackend(
                    "test",
                    "https://service-test.ticketing.example/Personalization"
                )
        }

        // Every construction sets the shared logging level to DEBUG, which overrides any level a
        // caller chose before creating the manager.
        Configuration.setLogLevel(LoggingLevel.DEBUG)
        // These lists live in the companion object, so they are shared by every instance in the
        // process; creating a new manager clears the product and blueprint state that any earlier
        // instance still uses.
        originalProductList = listOf()
        originalExternalProductList = listOf()
        productBlueprintList = listOf()

        originalTripResultsProductList = listOf()
        tripResultsProductBlueprintList = listOf()
    }

    // State held here outlives any single manager and is visible to all instances. The shopping
    // cart is not reset by the init block, so its contents carry over when a new manager is
    // created.
    companion object {
        @JvmStatic
        private var originalProductList: List<Product> = listOf()
        @JvmStatic
        private var originalExternalProductList: List<Product> = listOf()
        @JvmStatic
        private var shoppingCart: ShoppingCart = ShoppingCart()
        @JvmStatic
        private var productBlueprintList: List<ParentProductBlueprint> = listOf()
        @JvmStatic
        private var originalTripResultsProductList: List<Product> = listOf()
        @JvmStatic
        private var tripResultsProductBlueprintList: List<ParentProductBlueprint> = listOf()
    }
}
