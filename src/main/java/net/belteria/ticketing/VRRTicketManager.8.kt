package net.belteria.ticketing

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.getDefaultDispatcher
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.DirectProductListRequest
import net.belteria.ticketing.http.TripResultProductListRequest
import net.belteria.ticketing.validator.TariffValidator

internal class VRRTicketManager(private val tariffValidators: List<TariffValidator>) : TicketManager {

  override var productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)? = null


  companion object {
    // List with all original products
    @JvmStatic
    private var originalProductList: List<Product> = emptyList()
    @JvmStatic
    private var productBlueprintList: List<ParentProductBlueprint> = emptyList()

    // List with all original products for the trip result ticketing
    @JvmStatic
    private var originalTripResultsProductList: List<Product> = emptyList()
    @JvmStatic
    private var tripResultsProductBlueprintList: List<ParentProductBlueprint> = emptyList()
  }

  /**
   * Runs a ProductDataForm through Tariff Validation.
   *
   * @param productDataForm The ProductDataForm that gets validated.
   */
  override fun validateProductDataForm(productDataForm: ProductDataForm) {

    // The body runs off the caller's thread, so the result reaches
    // productDataFormValidationListener rather than being returned, and possibly on another
    // thread.
    GlobalScope.launch(getDefaultDispatcher()) {
      // Generate the trip result product list if no products have been loaded yet
      if (originalProductList.isEmpty()) {
        val tripResultsProductList = this@VRRTicketManager.generateProductListForTripResults().first

        // If the load fails, the previously stored trip result list stays in place, and validation
        // runs against it, possibly an empty list.
        if (tripResultsProductList != null) {
          originalTripResultsProductList = tripResultsProductList
        }
      }

      // Tariffs match ignoring case. If several validators share a tariff key, the last one in the
      // list wins.
      val tariffValidator = this@VRRTicketManager.tariffValidators.findLast {
        it.tariffKey.equals(productDataForm.tariff, true)
      }

      // An unknown tariff is reported through the listener with a null product and NotValidTariff,
      // and no validator runs.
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
    // The seconds-since-1970 query suffix makes the URL differ from one second to the next, so a
    // cached response from an earlier second is not reused.
    val productListUrl = "${getProductNaListUrl()}?_${startTime.secondsSince1970}"
    println("PRODUCT LIST URL: $productListUrl")
    val httpRequest = TripResultProductListRequest()
    val tripResultProductListResponse =
      httpRequest.run(url = productListUrl)

    val error: CommonError? = tripResultProductListResponse.error()
    // A response without an error but with null data is treated as a failure and returns the
    // (possibly null) error.
    return if (error == null && tripResultProductListResponse.data != null) {
      // If data has no products, the blueprint list becomes empty and the generated product list
      // is empty, not null.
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
    val productListUrl = "${getProductDirectListUrl()}?_${startTime.secondsSince1970}"
    val productListResponse =
      httpRequest.run(url = productListUrl)

    logger.debug { "PRODUCT LIST RESPONSE: $productListResponse" }

    val error: CommonError? = productListResponse.error()
    return if (error == null && productListResponse.data != null) {
      // This replaces the shared companion list, so it affects every instance of this manager, not
      // just this one.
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
    // With no blueprints, no clock reads or option generation happen.
    if (tripResultsProductBlueprintList.isEmpty()) return emptyList()

    val productList = mutableListOf<Product>()
    for (blueprint in tripResultsProductBlueprintList) {
      // The validity window is inclusive at both ends, and a null validUntil means the blueprint
      // never expires. Each comparison reads the clock separately.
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

        val configurableOptions: List<ProductOption<*>> = generateTripResultsProductOptions(
          blueprint,
          blueprint.configurableOptionsBlueprint
        )

        val customOptionalOptions: List<ProductOption<*>> =
          generateTripResultsProductOptions(blueprint, blueprint.customOptionsOptionalBlueprint)
        val customRequiredOptions: List<ProductOption<*>> =
          generateTripResultsProductOptions(blueprint, blueprint.customOptionsRequiredBlueprint)

        val childProducts = this.generateChildProducts(blueprint)

        // A missing totalCredit means a minimum credit of 1.
        val minimumCredit: Int = blueprint.totalCredit ?: 1

        val creditRestrictions: CreditRestrictions? = blueprint.creditRestrictions

        val product = Product(
          tariff,
          tariffGroup,
          productDescription,
          productName,
          productShortDescription,
          basePrice,
          productOptions = configurableOptions,
          productCustomRequiredOptions = customRequiredOptions,
          productCustomOptionalOptions = customOptionalOptions,
          childs = childProducts,
          minimumCredit = minimumCredit,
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
   * Generate a Product-List from the Response.
   *
   * @return List of [Product]'s
   */
  private fun generateProductListFromBlueprint(isExternal: Boolean = false): List<Product> {
    if (productBlueprintList.isEmpty()) return emptyList()

    val productList = mutableListOf<Product>()
    for (blueprint in productBlueprintList) {
      // The same inclusive window applies here. Blueprints outside it are dropped rather than
      // marked as unavailable.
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

        val configurableOptions: List<ProductOption<*>> = generateProductOptions(
          blueprint,
          blueprint.configurableOptionsBlueprint,
          isExternal
        )
        // Only the required custom options pass isCustom = false. The other two calls use the
        // default.
        val customRequiredOptions: List<ProductOption<*>> = generateProductOptions(
          blueprint,
          blueprint.customOptionsRequiredBlueprint,
          isExternal,
          isCustom = false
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
        // This reads a flag out of the configurable options blueprint, so that key also travels
        // into generateProductOptions with the other options.
        val externalPurchase = checkCanBePurchasedExternally(blueprint)
        val creditRestrictions: CreditRestrictions? = blueprint.creditRestrictions

        val product = Product(
          tariff,
          tariffGroup,
          productDescription,
          productName,
          productShortDescription,
          basePrice,
          productOptions = configurableOptions,
          productCustomRequiredOptions = customRequiredOptions,
          productCustomOptionalOptions = customOptionalOptions,
          childs = childProducts,
          minimumCredit = minimumCredit,
          sort = sort,
          productCategory = productCategory,
          externalPurchase = externalPurchase,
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

    // A missing, non-primitive or non-boolean "ExternalPurchase" value always yields false. The
    // exception is swallowed, so a malformed blueprint never aborts list generation.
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

  private fun generateProductCategory(productBlueprint: ParentProductBlueprint): ProductCategory? {
    // Returns null when the blueprint has no category. Otherwise a category is always built, with
    // fallback values for absent fields.
    return productBlueprint.productCategoryBlueprint?.let { categoryData ->
      val name = when (val namePrimitive = categoryData["Name"]) {
        is JsonPrimitive -> namePrimitive.content
        is JsonObject -> parseTranslatedText(namePrimitive.toStringMap())
        else -> ""
      }
      // Like Name, the Description may be a plain string or an object of translations. Any other
      // JSON shape, or an absent key, gives "".
      val description = when (val descPrimitive = categoryData["Description"]) {
        is JsonPrimitive -> descPrimitive.content
        is JsonObject -> parseTranslatedText(descPrimitive.toStringMap())
        else -> ""
      }
      // A missing Sort gives -1. A non-numeric or non-primitive value throws here, and nothing in
      // this method catches it.
      val sort = categoryData["Sort"]?.jsonPrimitive?.int ?: -1
      val tariff = categoryData["Tariff"]?.jsonPrimitive?.content ?: ""
      val tariffDisplay = categoryData["TariffDisplay"]?.jsonPrimitive?.content ?: ""

      ProductCategory(sort, tariff, tariffDisplay, description, name)
    }
  }



}
