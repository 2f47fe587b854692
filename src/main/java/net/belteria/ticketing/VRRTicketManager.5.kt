package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.concurrent.defaultDispatcher
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.repository.MyTicketRepository

internal class VRRTicketManager : TicketManager {

    companion object {
        /**
         * Held in the companion object, so one cart is shared by every VRRTicketManager instance
         * and outlives any single one.
         */
        var shoppingCart = ShoppingCart()
    }

    // Provider
    private lateinit var tokenOfflineProvider: TokenOfflineProvider

    // Repository
    private lateinit var myTicketRepository: MyTicketRepository

    // Listener
    var qrCodeListener: ((barcodeString: String) -> Unit)? = null

    var uploadPermitListener: ((belteriaTicketIds: List<Long>) -> Unit)? = null

    // Backend
    private var shopBackend: ShopBackend? = null
    /**
     * Created lazily on first use. The language is copied only at creation, so a later change to
     * this.language does not reach an existing backend.
     */
    fun getShopBackend(): ShopBackend? {
        if (shopBackend == null) {
            shopBackend =
                ShopBackend(
                    productionMode,
                    appConfig.platform,
                    appConfig.projectName,
                    appConfig.projectVersion
                )

            shopBackend?.language = this.language
        }

        return shopBackend
    }

    private var personalizationBackend: PersonalizationBackend? = null
    /**
     * Same lazy creation as the shop backend; the language is fixed at first use.
     */
    fun getPersonalizationBackend(): PersonalizationBackend? {
        if (personalizationBackend == null) {
            personalizationBackend = PersonalizationBackend(
                productionMode,
                appConfig.platform,
                appConfig.projectName,
                appConfig.projectVersion
            )

            personalizationBackend?.language = this.language
        }

        return personalizationBackend
    }

    // Error
    var qrCodeError: ((belteriaError: BelteriaError) -> Unit)? = null
    var voucherStatusListener: ((voucher: Voucher?) -> Unit)? = null
    var voucherStatusError: ((belteriaError: BelteriaError) -> Unit)? = null

    var saveExternalProductListener: ((externalMyTicket: ExternalMyTicket?, belteriaError: BelteriaError?) -> Unit)? =
        null
    var getExternalProductsListener: ((externalMyTickets: List<ExternalMyTicket>?, belteriaError: BelteriaError?) -> Unit)? =
        null

    override fun uploadPermit(imageByteArray: ByteArray) {
        logger.debug("UploadPermit") { "Image size: ${imageByteArray.size} bytes" }
        // Returns silently when not logged in: unlike the other calls, no listener is invoked, so
        // callers get no result at all.
        getLoginParameters() ?: return

        GlobalScope.launch(defaultDispatcher) {
            // Runs on defaultDispatcher, so uploadPermitListener is invoked off the caller's
            // thread; handlers must switch threads themselves if they touch UI.
            val ids = DefaultPersonalizationNetworkProvider(getPersonalizationBackend()!!).uploadPermitImage(
                imageByteArray,
                getLoginParameters()!!.accessToken
            )

            uploadPermitListener?.invoke(ids)
        }
    }

    override fun login(token: String, expiresIn: Long) {
        // An empty token is ignored and any stored login parameters stay as they were.
        if (token.isEmpty()) return

        tokenOfflineProvider.saveLoginParameters(
            LoginParameters(
                token, expiresIn
            )
        )
    }

    /**
     * Clears the token and the ticket repository, so barcodes cached for the previous user are not
     * served to the next one.
     */
    override fun logout() {
        tokenOfflineProvider.deleteToken()
        myTicketRepository.clearRepository()
    }

    override fun isLoggedIn(): Boolean = tokenOfflineProvider.hasLoginParameters()

    override fun validateVoucher(voucherCode: String) {
        GlobalScope.launch(defaultDispatcher) {
            val pair = getShopBackend()?.let {
                DefaultShopNetworkProvider(it).checkVoucherStatus(voucherCode)
            } ?: return@launch

            // The error side of the pair is checked first, so a pair holding both a value and an
            // error is treated as a failure.
            if (pair.second != null) {
                voucherStatusError?.invoke(pair.second!!)
            } else if (pair.first != null) {
                // A redeemed voucher is still reported to the listener but is never kept on the
                // shared cart; a valid one replaces any voucher already there.
                shoppingCart.voucher = if (pair.first!!.redeemed) null else pair.first
                voucherStatusListener?.invoke(pair.first!!)
            }
        }
    }

    override fun getTicketBarcode(id: Long) {
        if (getLoginParameters() == null) {
            qrCodeError?.invoke(
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        // A barcode stored locally is returned without a network call; an empty string counts as
        // "not stored" and falls through to the backend.
        if (myTicketRepository.getBarcodeForPurchaseId(id.toString()).isNotEmpty()) {
            qrCodeListener?.invoke(myTicketRepository.getBarcodeForPurchaseId(id.toString()))
            return
        }

        GlobalScope.launch(defaultDispatcher) {
            // If no shop backend is available the coroutine ends without invoking either
            // qrCodeListener or qrCodeError.
            val pair = getShopBackend()?.let {
                DefaultShopNetworkProvider(it).requestQRCode(
                    id,
                    getLoginParameters()!!.accessToken
                )
            } ?: return@launch

            logger.debug { "requestQRCode error: ${pair.second}" }

            if (pair.second != null) {
                qrCodeError?.invoke(pair.second!!)
            } else if (pair.first != null) {
                qrCodeListener?.invoke(pair.first!!)
            }
        }
    }

    override fun saveExternalProduct(product: Product, userId: Long) {
        // Checked before any network work so the listener receives a NotLoggedIn error
        // synchronously on the caller's thread.
        if (getLoginParameters() == null) {
            saveExternalProductListener?.invoke(
                null,
                TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    "User is not logged in"
                )
            )
            return
        }

        // Unpurchasable products are rejected locally with ProductNotPurchasable before anything
        // is sent to the backend.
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
            val pair = DefaultPersonalizationNetworkProvider(getPersonalizationBackend()!!).saveExternalProduct(
                product,
                userId,
                getLoginParameters()!!.accessToken
            )

            // When both parts of the pair are null, no branch matches and the listener is not
            // called.
            when {
                pair.second != null -> {
                    saveExternalProductListener?.invoke(null, pair.second!!)
                }
                pair.first != null -> {
                    saveExternalProductListener?.invoke(pair.first!!.toExternalMyTicket(), null)
                }
            }
        }
    }

    override fun getExternalProducts() {
        if (getLoginParameters() == null) {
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
            val pair = DefaultPersonalizationNetworkProvider(getPersonalizationBackend()!!).requestSavedExternalProducts(
                getLoginParameters()!!.accessToken
            )

            when {
                pair.second != null -> {
                    getExternalProductsListener?.invoke(null, pair.second!!)
                }
                pair.first != null -> {
                    // Each saved product is mapped with toExternalMyTicket; a null list in the
                    // pair is passed on as null.
                    getExternalProductsListener?.invoke(pair.first?.map { it.toExternalMyTicket() }?.toList(), null)
                }
            }
        }
    }
}
