package net.belteria.ticketing

import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

/**
 * Results and errors are reported through the listener properties rather than return values,
 * except for the suspend functions. A null listener means that result has no receiver.
 */
interface TicketManager {
    var personalizationBackend: PersonalizationBackend?
    var efaBackend: EfaBackend?
    var shopBackend: ShopBackend?
    val shoppingCart: ShoppingCart

    var productListListener: ((productList: List<Product>) -> Unit)?
    var productListError: ((error: BelteriaError) -> Unit)?

    var tripResultsProductListListener: ((productList: List<Product>) -> Unit)?
    var tripResultsProductListError: ((error: BelteriaError) -> Unit)?

    var myTicketsListener: ((myTicketList: List<MyTicket>, error: BelteriaError?) -> Unit)?
    var purchasedTicketsListener: ((orderList: List<OrderResult>) -> Unit)?
    var purchasedTicketsError: ((error: BelteriaError) -> Unit)?

    var deleteExternalProductListener: ((responseId: String?, error: BelteriaError?) -> Unit)?
    var getExternalProductsListener: ((myTicketList: List<ExternalMyTicket>?, error: BelteriaError?) -> Unit)?
    var saveExternalProductListener: ((savedMyTicket: ExternalMyTicket?, error: BelteriaError?) -> Unit)?

    /**
     * receives the result of the create order request
     */
    var createOrderListener: ((createOrderRequestResult: CreateOrderRequestResult) -> Unit)?
    var createOrderResultListener: ((orderResult: List<MyTicket>, error: BelteriaError?) -> Unit)?
    var createOrderError: ((error: BelteriaError) -> Unit)?

    var createCiBoOrderListener: ((createCiBoOrderResult: CreateCiBoOrderResult, error: BelteriaError?) -> Unit)?

    var voucherStatusListener: ((success: Voucher) -> Unit)?
    var voucherStatusError: ((error: BelteriaError) -> Unit)?

    var qrCodeListener: ((qrCode: String) -> Unit)?
    var qrCodeError: ((error: BelteriaError) -> Unit)?

    var uploadPermitListener: ((permitIdList: List<Long>) -> Unit)?

    var productDataFormValidationListener: ((validatedProduct: Product?, error: BelteriaError?) -> Unit)?

    var productFromCreditListener: ((product: Product?, error: BelteriaError?) -> Unit)?

    var productFromMyTicket: ((product: Product?, error: BelteriaError?) -> Unit)?

    var productValidationResultListener: ((productValidationResult: ValidationResult) -> Unit)?

    var productValidationErrorListener: ((error: BelteriaError) -> Unit)?

    fun getTicketBarcode(id: Long)

    /**
     * Get from the Backend a list with purchased tickets.
     *
     * @param from Defines the starting date.
     * @param to Defines the latest date.
     * @param index defines the index of the page that should be loaded  (0-based)
     * @param maxNumber  defines the amount of entries a page.
     *
     */
    fun getPurchasedTickets(
        from: DateTime,
        to: DateTime,
        index: Int,
        maxNumber: Int
    )

    /**
     * loads the product list from the server.
     */
    fun getProductList(updateProductList: Boolean = true)
    fun getTripResultsProductList(updateProductList: Boolean = true)

    /**
     * you can call this function to log in with a jwt token.
     * @param token the jwt token.
     * @param expiresIn the lifetime of the token.
     */
    fun login(token: String, expiresIn: Long)

    fun logout()

    fun isLoggedIn(): Boolean

    fun getProductFromCredit(creditTicket: CreditMyTicket)

    fun getProductFromMyTicket(ticket: MyTicket)

    /**
     * The cart item is stamped with the current time in whole seconds since 1970, so two products
     * added within the same second get the same stamp.
     */
    fun addProductToShoppingCart(product: Product) {
        val now = DateTime().secondsSince1970
        shoppingCart.addToShoppingCart(ShoppingCartItem(now, product))
    }

    /**
     * Returns the product or an error; either half of the pair may be null, so callers check
     * both.
     */
    suspend fun addFavouriteProduct(product: Product, userId: Long): Pair<Product?, BelteriaError?>

    suspend fun deleteFavouriteProduct(product: Product): Pair<Product?, BelteriaError?>

    fun removeItemFromShoppingCart(item: ShoppingCartItem) {
        shoppingCart.removeItem(item)
    }

    /**
     * Emptying the cart also drops any applied voucher, so a voucher never carries over to a new
     * cart.
     */
    fun clearShoppingCart() {
        shoppingCart.clearShoppingCart()
        shoppingCart.voucher = null
    }

    /**
     * Leaves the cart items in place and removes only the voucher.
     */
    fun clearVoucher() {
        shoppingCart.voucher = null
    }

    /**
     * A null list comes with the error that caused it; callers should check both halves of the
     * pair.
     */
    suspend fun getFavouriteProducts(): Pair<List<Product>?, BelteriaError?>

    fun purchaseShoppingCart()

    fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload)

    fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload)

    fun validateVoucher(voucherCode: String)

    fun validateProductDataForm(productDataForm: ProductDataForm)

    fun validateProduct(product: Product, isDirectPurchase: Boolean)

    fun isDirectlyPurchasable(productDataForm: ProductDataForm): Boolean

    fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Boolean

    fun uploadPermit(imageByteArray: ByteArray)

    fun getExternalProducts()

    /**
     * Suspending counterpart to getExternalProducts, returning products instead of notifying
     * getExternalProductsListener.
     */
    suspend fun getExternalProductList(updateProductList: Boolean = true): Pair<List<Product>?, BelteriaError?>

    fun deleteExternalProduct(externalMyTicketId: String)

    fun saveExternalProduct(product: Product, userId: Long)

    /**
     * Shared across all instances; changing these affects every TicketManager in the process.
     */
    companion object {
        // Language used first, with fallbackLanguage as the second choice.
        var selectedLanguage: String = "de"
        var fallbackLanguage: String = "en"
    }
}
