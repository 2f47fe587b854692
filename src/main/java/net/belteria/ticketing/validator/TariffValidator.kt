package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.common.error.BelteriaError
import net.belteria.efa.model.EFA
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.http.personalization.PersonalizationBackend

/**
 * Base for tariff-specific validators. Each subclass identifies its tariff through tariffKey
 * and implements validation, child-product setup and repurchase.
 */
abstract class TariffValidator {

    abstract val tariffKey: String

    /**
     * General product validation
     * @param [product] is the product which needs validation
     * @param [loginParameters] contains all necessary login data needed depending on the [product]
     * @return an error object with the needed product validation error, or `null` if validation was successfully
     */
    abstract suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend? = null,
        efaBackend: EFA? = null,
        loginParameters: LoginParameters?,
    ): BelteriaError?

    /**
     * Sets up an active child product which user initiated.
     * @param [product] is the child product which should be set up.
     * @return `null` if set up was successful. Error something goes wrong.
     */
    abstract suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA? = null,
    ): BelteriaError?

    /**
     * An ActiveChild product must always find his corresponding parent product.
     * @return A [Product] when successful. `null` if something goes wrong.
     */
    abstract fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean,
    ): Product?

    abstract fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>> = emptyMap(),
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true,
    ): List<ProductOption<*>>

    /**
     * Unlike generateConfigurableAndCustomProductOptions, this may return null, and isExternal and
     * areOptionsEnabled have no defaults, so callers must pass them.
     */
    abstract fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>> = mapOf(),
        isExternal: Boolean,
        areOptionsEnabled: Boolean,
    ): List<ProductOption<*>>?

    /**
     * Validates a product data form.
     * @param productDataForm is the form to be validated
     * @param productFromProductDataFormListener receives the resulting product or error
     */
    abstract fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?,
    )

    /**
     * Validates whether credit my ticket is repeat purchase possible.
     * @param creditTicket is the ticket to be checked
     * @param productFromCreditMyTicket receives the resulting product or error
     */
    abstract fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?,
    )

    /**
     * Returns the product with an error as a pair, or null; unlike the listener-based validators
     * above, the result comes back directly.
     */
    abstract suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA,
    ): Pair<Product?, BelteriaError?>?
}
