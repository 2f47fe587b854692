/*
 * Implements the tariff rules for products whose tariff matches "VRR". Validation first checks the
 * user's ticket entitlements for an authorization option when login data is given. For a direct
 * purchase it then picks the selected child and resolves a RelationId option, either as a product
 * instance list or as a stop zone, and fetches ticket details to fill the product number.
 * getActiveChildProductFromPriceLevel narrows the children to exactly one by price level, zone or
 * instance, and passenger count; both the validation and setUpActiveChildProduct rely on it. The
 * form, credit and my-ticket methods rebuild products from the matching parent, and only
 * repurchasing calls the backend, to load product instances.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.error.ProductDataFormError
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

private val logger: Logger = Logging.logger("TariffValidator")

class VRRTariffValidator(): TariffValidator() {
    // Lookups compare this key with Product.tariff while ignoring case; the credit fallback below
    // does not check the tariff at all.
    override val tariffKey = "VRR"

    // Adds a price level option when children list price levels and the blueprint has PriceLevel
    // or AuthorizationRequired. It then adds a passenger count option when the blueprint has
    // Persons, and finally appends the custom options. prefilledProductOptions is only passed on
    // to the custom options.
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        val resultProductOptions = mutableListOf<ProductOption<*>>()
        var hasPriceLevels = false
        // hasPriceLevels becomes true as soon as any child lists a non-empty set of price levels.
        blueprintObject.childProducts.let { childProductBlueprints ->
            if(childProductBlueprints.isNotEmpty()) {
                childProductBlueprints.forEach { childBlueprint ->
                    childBlueprint.priceLevels?.let { pricelevels ->
                        if (pricelevels.isNotEmpty()) {
                            hasPriceLevels = true
                        }
                    }
                }
            }
        }
        // Price levels are offered when child products contain price levels and the blueprint asks for a price level or an authorization
        if((blueprintListObject.containsKey("PriceLevel") && hasPriceLevels) || (hasPriceLevels && blueprintListObject.containsKey("AuthorizationRequired"))) {
            val list = mutableListOf<String>()
            // Each child contributes its last price level. The distinct values keep first-seen
            // order, so ["1","2"], ["2"] and ["3"] give levels 2 and 3.
            blueprintObject.childProducts.forEach { childBlueprint ->
                childBlueprint.priceLevels?.lastOrNull()?.let {
                    list.add(it)
                }
            }
            list.distinct().map{ PriceLevel(it) }.let { options ->
                val productOption = PriceLevelProductionOption(options)
                // A single level is preselected; with several, the selection stays null.
                productOption.actualData = if(options.size == 1) options.firstOrNull() else null
                resultProductOptions.add(productOption)
            }
        }
        if(blueprintListObject.containsKey("Persons")) {
            // Each child's first persons entry is collected, and an empty persons list makes
            // first() throw. The values are deduplicated and sorted, so 2, 1 and 2 give [1, 2],
            // and a single value is preselected.
            val list = mutableListOf<Int>()
            blueprintObject.childProducts.let { childProductBlueprints ->
                if(childProductBlueprints.isNotEmpty()) {
                    childProductBlueprints.forEach { childProductBlueprint ->
                        childProductBlueprint.persons?.first()?.let {
                            list.add(it)
                        }
                    }
                }
            }

            val personsGreaterThanOne = list.distinct().sorted()
            val productOption = PassengerCountProductOption(personsGreaterThanOne)
            productOption.actualData = if(personsGreaterThanOne.size == 1) personsGreaterThanOne.firstOrNull() else null
            resultProductOptions.add(productOption)
        }
        val prOptions = generateCustomProductOptions(blueprintListObject, prefilledProductOptions, isExternal, areOptionsEnabled)
        resultProductOptions.addAll(prOptions)
        return resultProductOptions
    }

    // Builds authorization, start stop, date, relation id, product number and ticket holder
    // options, in that order, from keys present in the blueprint JSON. Keys that are absent add
    // nothing.
    override fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {

        val resultProductOptions = mutableListOf<ProductOption<*>>()
        // AuthorizationRequired must be a JSON boolean. When it is true, an empty authorization
        // option is added, which checkPermissions later fills with a matching entitlement.
        if (blueprintListObject.containsKey("AuthorizationRequired") && blueprintListObject.getValue("AuthorizationRequired").jsonPrimitive.boolean) {
            resultProductOptions.add(AuthorizationPermissionProductionOption())
        }
        if(blueprintListObject.containsKey("OriginStop")) {
            if(blueprintListObject["OriginStop"] is JsonNull) {
                val productOption = StartStopProductOption()
                productOption.isEnabled = areOptionsEnabled
                resultProductOptions.add(productOption)
            } else {
                val originStop = blueprintListObject["OriginStop"] as? JsonObject
                // An origin stop object is only offered when it has a "Hidden" flag that is not true
                val isHidden = originStop != null && (!originStop.containsKey("Hidden") || originStop["Hidden"]?.jsonPrimitive?.boolean == true)
                // An OriginStop value that is not an object counts as not hidden and gives a start
                // stop option without a filter.
                if (!isHidden) {
                    val productOption = StartStopProductOption()
                    productOption.isEnabled = areOptionsEnabled
                    val filter = originStop?.get("Filter") as? JsonObject
                    filter?.let {
                        productOption.filter = filter.toStringMap()
                    }
                    resultProductOptions.add(productOption)
                }
            }
        }
        if(blueprintListObject.containsKey("ValidFrom")) {
            val validFrom = blueprintListObject["ValidFrom"] as JsonObject
            var preSale: Int? = null
            if(validFrom.containsKey("PreSale")) {
                // Every "d" is removed from PreSale before parsing, so "7d" gives 7. Unparsable
                // text gives null.
                preSale =  validFrom["PreSale"]?.jsonPrimitive?.content?.replace("d", "")?.toIntOrNull()
            }
            var type: String? = null
            if(validFrom.containsKey("Type")) {
                type = validFrom["Type"]?.jsonPrimitive?.content
            }
            // "date" fixes the time at 00:00, "month" asks for month and year, and any other or
            // missing type gives a free date and time. The earliest date is the current time for
            // non-external products.
            val productOption = when(type) {
                "date" ->   {
                    val childValidFrom = DateTime(hour = 0, minute = 0)
                    val fromDate = if(isExternal) null else DateTime()
                    val toDate = if(isExternal || preSale == null) null else DateTime().add(preSale)
                    val createDateTime = DateTimeProductOption.createFixedTime(
                        fixedTime = childValidFrom,
                        earliestDate = fromDate,
                        latestDate = toDate)
                    createDateTime.isEnabled = areOptionsEnabled
                    createDateTime
                }

                "month" -> {
                    val childValidFrom = DateTime(hour = 0, minute = 0)
                    val fromDate = if(isExternal) null else DateTime()
                    val toDate = if(isExternal || preSale == null) null else DateTime().add(preSale)

                    val dateTimeProductOption = DateTimeProductOption.createMonthAndYear(
                        fixedTime = childValidFrom,
                        earliestDate = fromDate,
                        latestDate = toDate)
                    dateTimeProductOption.isEnabled = areOptionsEnabled
                    dateTimeProductOption
                }

                else -> {
                    val fromDate = if(isExternal) null else DateTime()
                    val toDate = if(isExternal || preSale == null) null else DateTime().add(preSale)
                    val dateTimeProductOption = DateTimeProductOption.createDateAndTime(
                        earliestDate = fromDate,
                        latestDate = toDate)
                    dateTimeProductOption.isEnabled = areOptionsEnabled
                    dateTimeProductOption
                }
            }
            resultProductOptions.add(productOption)
        }
        // Each field is looked up in capitalized form first, then in lower case.
        if(blueprintListObject.containsKey("RelationId")) {
            val relationIdList = blueprintListObject["RelationId"] as? JsonObject
            val type = relationIdList?.get("Type") ?: relationIdList?.get("type")
            val ticketType = relationIdList?.get("TicketType") ?: relationIdList?.get("tickettype")
            val ticketTypeValue = ticketType?.jsonPrimitive?.content
            val typeValue = type?.jsonPrimitive?.content
            val relationHiddenValue = relationIdList?.get("Hidden") ?: relationIdList?.get("hidden")
            val hiddenRelationIdValue = relationHiddenValue?.jsonPrimitive?.boolean ?: false
            // Hidden relation ids add no option; a Hidden value that is not a boolean makes the
            // accessor throw.
            if (!hiddenRelationIdValue) {
                typeValue?.let {
                    // Stop-zone, product-instance and ticket-type options start disabled.
                    // setUpRelationIdProductOption fills the stop-zone and instance options, and
                    // any other type adds nothing.
                    when(it) {
                        "stopzone" ->   {
                            val relationIdZonePr = RelationIdStopZoneProductionOption()
                            relationIdZonePr.isEnabled = false
                            resultProductOptions.add(relationIdZonePr)
                        }

                        "productinstance" ->  {
                            val relationIdInstancePr = RelationIdProductInstanceProductionOption()
                            relationIdInstancePr.isEnabled = false
                            resultProductOptions.add(relationIdInstancePr)
                        }

                        "tickettype" -> {
                            val relationIdTypePr = RelationIdTicketTypeProductionOption(type = ticketTypeValue ?: "")
                            relationIdTypePr.isEnabled = false
                            resultProductOptions.add(relationIdTypePr)
                        }
                    }
                }
            }
        }

        if(blueprintListObject.containsKey("ProductNumber")) {
            // Product numbers are optional. A JSON null gives an empty one, while a value is
            // preset as both initial and current data and enabled.
            if(blueprintListObject["ProductNumber"] is JsonNull) {
                resultProductOptions.add(ProductNumberProductOption(isOptional = true))
            } else {
                val productNumber = blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                resultProductOptions.add(ProductNumberProductOption(initialData = productNumber, isOptional = true, actualData = productNumber).apply { isEnabled = true })
            }
        }

        // The ticket holder option follows areOptionsEnabled.
        if(blueprintListObject.containsKey("TicketHolder")) {
            val productOption = PassengerInfoProductOption()
            productOption.isEnabled = areOptionsEnabled
            resultProductOptions.add(productOption)
        }

        return resultProductOptions
    }

    // Matches by containment: the form's efaId only needs to contain a product's efaId, so "12-3"
    // matches product "12". The first product in list order that has this tariff key and passes
    // the test wins, and an empty efaId returns null.
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val orderEfaId = productDataForm.efaId
        return if(orderEfaId.isNotEmpty())  originalTripResultsProductList.firstOrNull { product -> orderEfaId.contains(product.efaId) && product.tariff.equals(tariffKey, ignoreCase = true)} else  null
    }

    // Checks efaId, finds the parent with the same containment rule as getOriginalProduct, checks
    // the child data against the parent's options, and then copies each option filled from the
    // form. The result sets selectedChild, not activeChildProduct, to the child built from the
    // form, and keeps the parent's children.
    override fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {
        if(productDataForm.efaId.isEmpty()) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.NotValidEfaId.code, "Efa id is not valid")
            productFromProductDataFormListener?.invoke(null, error)
            return
        }
        val orderEfaId = productDataForm.efaId
        val tardiffVRR = originalTripResultsProductList.firstOrNull { product -> orderEfaId.contains(product.efaId) && product.tariff.equals(tariffKey, ignoreCase = true)}
        if(tardiffVRR == null) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product")
            productFromProductDataFormListener?.invoke(null, error)
            return
        }
        val resultProductOptions = mutableListOf<ProductOption<*>>()
        val usableProductOptions = tardiffVRR.allProductOptions()
        // Child data are checked only after the parent is found, because whether an area number is
        // required depends on the parent's options.
        if(!hasRequiredChildProductData(productDataForm, usableProductOptions, productFromProductDataFormListener)) {
            return
        }
        // The first option whose check fails ends the method, so its error is the only one
        // reported.
        usableProductOptions.forEach { prOption ->
            if(!hasRequiredProductOptionData(prOption, productDataForm, productFromProductDataFormListener)) {
                return
            }
            when(prOption) {
                is DateTimeProductOption -> {
                    val validFromDate = ISO8601Formatter.parse(productDataForm.validFrom)
                    // validFrom fills the date, time, initial and current data, and the type
                    // switches to FIXED_DATE_TIME.
                    val prOptionToAdd = prOption.copy(type = DateTimeProductOption.Type.FIXED_DATE_TIME, initialData = validFromDate, fixedDate = validFromDate ,actualData = validFromDate, fixedTime = validFromDate).apply { isEnabled = true }
                    resultProductOptions.add(prOptionToAdd)
                }
                is PriceLevelProductionOption -> {
                    val actualData = PriceLevel(productDataForm.priceLevel)
                    val prOptionToAdd = prOption.copy(availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel))).apply { isEnabled = true }
                    prOptionToAdd.actualData = actualData
                    resultProductOptions.add(prOptionToAdd)
                }
                is RelationIdValueProductionOption -> {
                    // Only the first relation key is used. A missing id or name becomes an empty
                    // string, and the resulting area is the sole choice.
                    val firstIdName = productDataForm.relationKeys.firstOrNull()
                    val id = firstIdName?.id ?: ""
                    val name = firstIdName?.name ?: ""
                    val relationArea = RelationArea(id, name)
                    val prOoptionToAdd = prOption.copy(actualData = relationArea, initialData = relationArea).apply { isEnabled = true }
                    prOoptionToAdd.availableDataList = listOf(relationArea)
                    resultProductOptions.add(prOoptionToAdd)
                }
                is StartStopProductOption -> {
                    val prOoptionToAdd = prOption.copy(initialData = productDataForm.originStop).apply { isEnabled = true }
                    prOoptionToAdd.actualData = productDataForm.originStop
                    resultProductOptions.add(prOoptionToAdd)
                }
                is EndStopProductOption -> {
                    val prOoptionToAdd = prOption.copy(initialData = productDataForm.destinationStop).apply { isEnabled = true }
                    prOoptionToAdd.actualData = productDataForm.destinationStop
                    resultProductOptions.add(prOoptionToAdd)
                }
                is ProductNumberProductOption -> {
                    // The product number is taken from the form even when it is empty.
                    val prOoptionToAdd = prOption.copy(initialData = productDataForm.productNumber).apply { isEnabled = true }
                    prOoptionToAdd.actualData = productDataForm.productNumber
                    resultProductOptions.add(prOoptionToAdd)
                }
                is PassengerInfoProductOption -> {
                    val prOOptionToAdd = prOption.copy()
                    resultProductOptions.add(prOOptionToAdd)
                }
            }
        }

        val childProduct = ChildProduct(
            efaId = productDataForm.efaId,
            areaNumber = productDataForm.areaNumber,
            name = productDataForm.ticketName.let {
                // A null or empty ticketName falls back to the parent's name.
                if (it.isNullOrEmpty()) {
                    tardiffVRR.name
                } else {
                    productDataForm.ticketName!!
                }
            },
            description = tardiffVRR.description,
            shortDescription = tardiffVRR.shortDescription,
            priceLevels = listOf(productDataForm.priceLevel),
            numberOfPassenger = productDataForm.passengerCount,
            price = Price(productDataForm.price),
            useQuota = productDataForm.useQuota
        )

        // The copy drops custom required and optional options and leaves childProducts unchanged.
        val updatedProduct = tardiffVRR.copy(
            configurableOptions = resultProductOptions,
            customRequiredOptions = emptyList(),
            customOptionalOptions = emptyList(),
            selectedChild = childProduct
        )

        productFromProductDataFormListener?.invoke(updatedProduct, null)
    }

    // Matches the parent by ticketClass and tariff key, or, failing that, by ticketId against any
    // product's efaId regardless of tariff. The listener receives a copy with the ticket's price
    // level as the only choice and with children filtered to that level.
    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?
    ) {
        if(creditTicket.ticketId.isEmpty()) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.NotValidEfaId.code, "Efa id is not valid")
            productFromCreditMyTicket?.invoke(null, error)
            return
        }
        val originalProduct = originalProductList.firstOrNull { product -> product.efaId == creditTicket.ticketClass && product.tariff.equals(tariffKey, ignoreCase = true)} ?: originalProductList.firstOrNull { it.efaId == creditTicket.ticketId }
        if(originalProduct == null) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product")
            productFromCreditMyTicket?.invoke(null, error)
            return
        }

        val resultProductOptions = mutableListOf<ProductOption<*>>()
        val usableProductOptions = originalProduct.allProductOptions()
        usableProductOptions.forEach { prOption ->
            when(prOption) {
                is DateTimeProductOption -> {
                    val prOptionToAdd = prOption.copy()
                    resultProductOptions.add(prOptionToAdd)
                }
                is PriceLevelProductionOption -> {
                    val actualData = PriceLevel(creditTicket.priceLevel)
                    val prOptionToAdd = prOption.copy(availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel))).apply { isEnabled = true }
                    prOptionToAdd.actualData = actualData
                    resultProductOptions.add(prOptionToAdd)
                }
                is RelationIdStopZoneProductionOption -> {
                    val prOoptionToAdd = prOption.copy()
                    resultProductOptions.add(prOoptionToAdd)
                }
                is StartStopProductOption -> {
                    val prOoptionToAdd = prOption.copy()
                    resultProductOptions.add(prOoptionToAdd)
                }
                is PassengerInfoProductOption -> {
                    val prOptionToAdd = prOption.copy()
                    resultProductOptions.add(prOptionToAdd)
                }
                is ProductNumberProductOption -> {
                    val prOptionToAdd = prOption.copy()
                    resultProductOptions.add(prOptionToAdd)
                }
            }

        }

        // Without a listener, nothing is built.
        if (productFromCreditMyTicket != null) {
            // Copy filtered Child Products
            val filteredChildProducts = filterChildProductsBasedOnPriceLevel(creditTicket.priceLevel, originalProduct)

            val updatedProduct = originalProduct.copy(
                configurableOptions = resultProductOptions,
                customRequiredOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = filteredChildProducts
            )

            productFromCreditMyTicket.invoke(updatedProduct, null)
        }
    }

    // Rebuilds a product from a past ticket. It copies the known options and fills the price
    // level, product instances, origin stop and passenger count from the ticket. Children are kept
    // only when they list the ticket's price level.
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        val originalProduct = originalProductList.firstOrNull { product -> product.efaId == myTicket.ticketClass && product.tariff.equals(tariffKey, ignoreCase = true)} ?:
        return Pair(null, ProductDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product"))

        val resultProductOptions = mutableListOf<ProductOption<*>>()
        val ticket = myTicket
        originalProduct.allProductOptions().forEach { option ->
            when(option) {
                is DateTimeProductOption    ->  {
                    val prOptionToAdd = option.copy()
                    resultProductOptions.add(prOptionToAdd)
                }

                is PriceLevelProductionOption   ->   {
                    val actualData = PriceLevel(ticket.priceLevel)
                    val prOptionToAdd = option.copy(
                        availablePriceLevels = listOf(PriceLevel(ticket.priceLevel))
                    )
                    prOptionToAdd.actualData = actualData
                    resultProductOptions.add(prOptionToAdd)
                }

                is RelationIdStopZoneProductionOption   ->   {
                    val prOptionToAdd = option.copy()
                    resultProductOptions.add(prOptionToAdd)
                }

                is RelationIdProductInstanceProductionOption    ->   {
                    val prOptionToAdd = option.copy()
                    // Instances are requested for the ticket's price level, ticket class and
                    // lower-cased tariff. A null result leaves the copied option unchanged. For a
                    // purchased ticket, the instance with the ticket's area number becomes the
                    // selection, or null when none matches.
                    val pInstData = DefaultTicketingEfaNetworkProvider(efaBackend).requestProductInstance(ticket.priceLevel, ticket.ticketClass, ticket.tariff.lowercase())
                    pInstData?.let {
                        prOptionToAdd.availableDataList = it
                        prOptionToAdd.priceLevel = ticket.priceLevel
                        if(ticket is PurchasedMyTicket) {
                            prOptionToAdd.actualData = it.firstOrNull { pI -> pI.areaNumber == ticket.areaNumber }
                        }
                    }
                    resultProductOptions.add(prOptionToAdd)
                }

                is StartStopProductOption   ->   {
                    val origin = if(ticket is PurchasedMyTicket) ticket.origin else ""
                    val originName = if(ticket is PurchasedMyTicket) ticket.originName else ""
                    val prOptionToAdd = option.copy()
                    prOptionToAdd.actualData = TicketStop(origin, originName)
                    resultProductOptions.add(prOptionToAdd)
                }

                is PassengerInfoProductOption -> {
                    val prOptionToAdd = option.copy()
                    resultProductOptions.add(prOptionToAdd)
                }

                is ProductNumberProductOption -> {
                    val prOptionToAdd = option.copy()
                    resultProductOptions.add(prOptionToAdd)
                }

                is PassengerCountProductOption -> {
                    // The last digit of a purchased ticket's id is the number of travelers
                    val travelerCount = if(ticket is PurchasedMyTicket) ticket.ticketId[ticket.ticketId.length - 1] - '0' else null
                    val prOptionToAdd = option.copy()
                    // A purchased ticket whose id ends in "2" gives '2' - '0' = 2 travelers, while
                    // other tickets clear the count. An empty ticket id throws.
                    prOptionToAdd.actualData = travelerCount
                    resultProductOptions.add(prOptionToAdd)
                }
            }
        }

        // Copy filtered Child Products
        val filteredChildProducts = filterChildProductsBasedOnPriceLevel(ticket.priceLevel, originalProduct)

        val updatedProduct = originalProduct.copy(
            configurableOptions = resultProductOptions,
            customRequiredOptions = emptyList(),
            customOptionalOptions = emptyList(),
            childProducts = filteredChildProducts
        )

        return Pair(updatedProduct, null)
    }

    // Keeps the children whose price levels contain the given level; level "2" keeps ["1","2"] and
    // drops ["1"].
    private fun filterChildProductsBasedOnPriceLevel(priceLevel: String, originalProduct: Product): List<ChildProduct> {
        return originalProduct.childProducts.filter { childProduct -> childProduct.priceLevels.contains(priceLevel) }
    }

    /**
     * Checks the form for the data a child product needs and reports missing data to the listener.
     */
    private fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption<*>>,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // Check if areaNumber is needed
        val hasRelationIdValueProductionOption = usableProductOptions.filterIsInstance<RelationIdValueProductionOption>().isNotEmpty()
        // The area number is required only when the parent has a Value relation option. A use
        // quota below 1 fails in every case.
        if(hasRelationIdValueProductionOption && productDataForm.areaNumber.isEmpty()) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.EmptyAreaNumber.code, "AreaNumber is empty")
            productFromProductDataFormListener?.invoke(null, error)
            return false
        }

        if(productDataForm.useQuota < 1) {
            val error = ProductDataFormError(ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code, "Use quota cannot be less than 1")
            productFromProductDataFormListener?.invoke(null, error)
            return false
        }
        return true
    }

    /**
     * Checks the form for the data the given product option needs and reports missing data to the listener.
     */
    private fun hasRequiredProductOptionData(
        prOption: ProductOption<*>,
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // Only date and price level options need form data; every other type passes.
        when(prOption) {
            is DateTimeProductOption -> {
                val hasData = productDataForm.validFrom.isNotEmpty()
                if(!hasData) {
                    val error = ProductDataFormError(ProductDataFormErrorCodes.EmptyValidFromDate.code, "ValidFrom date is empty")
                    productFromProductDataFormListener?.invoke(null, error)
                }
                return hasData
            }
            is PriceLevelProductionOption -> {
                val hasData = productDataForm.priceLevel.isNotEmpty()
                if(!hasData) {
                    val error = ProductDataFormError(ProductDataFormErrorCodes.EmptyPriceLevel.code, "PriceLevel is empty")
                    productFromProductDataFormListener?.invoke(null, error)
                }
                return hasData
            }
        }
        return true
    }

    // Permissions are checked whenever login parameters are given, even outside a direct purchase.
    // checkPermissions returns nothing, so it cannot fail the validation.
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): BelteriaError? {
        if(loginParameters != null) {
            checkPermissions(product, loginParameters, personalizationBackend)
        }

        if(!isDirectPurchase) return null

        setSelectedChild(product)
        // setSelectedChild runs before the RelationId setup, which may then overwrite
        // selectedChild with the child derived from the price level.
        return setUpRelationIdProductOption(product, efaBackend!!)
    }

    // Chooses between paths. With price level, product instance and date options all present, it
    // loads product instances for the price level. Otherwise it tries the stop-zone path, and when
    // that also lacks an option it only derives the selected child from the price level. Both
    // loading paths end by writing productID into the product number when ticket details arrive.
    private suspend fun setUpRelationIdProductOption(product: Product, efaBackend: EFA): BelteriaError? {
        val priceLevelProductOption = searchForProductOption(product, "PriceLevel") as PriceLevelProductionOption?
        val relationIdProductInstanceProductionOption  = searchForProductOption(product, "RelationId", "ProductInstance") as RelationIdProductInstanceProductionOption?
        val requestedTimeDateProductOption = searchForProductOption(product, "DateTime") as DateTimeProductOption?
        val productNumberProductOption = searchForProductOption(product, "ProductNumber") as ProductNumberProductOption?

        if(priceLevelProductOption == null || relationIdProductInstanceProductionOption == null || requestedTimeDateProductOption == null) {
            // This fallback runs when any option needed for the instance path is missing.
            val stopZoneProductOption = searchForProductOption(product, "RelationId", "StopZone") as RelationIdStopZoneProductionOption?
            val startStopProductOption = searchForProductOption(product, "StartStop") as StartStopProductOption?
            if(requestedTimeDateProductOption == null || priceLevelProductOption == null || stopZoneProductOption == null || startStopProductOption == null) {
                // Without a price level option, nothing happens and null is returned. With one,
                // the derived child becomes selectedChild; otherwise its error, or
                // NotValidCombination, is returned.
                priceLevelProductOption?.let { potions ->
                    val priceLevel = potions.actualData?.value

                    val productInstance = getActiveChildProductFromPriceLevel(product)
                    if(productInstance.second != null) {
                        return productInstance.second

                    }
                    if(productInstance.first == null) {
                        val notValidError = TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
                        return notValidError

                    }
                    product.selectedChild = productInstance.first
                }
                return null
            }

            val priceLevel = priceLevelProductOption.actualData?.value
            val stopId = startStopProductOption.actualData?.id
            val requestedTime = requestedTimeDateProductOption.actualData

            // A missing price level, stop or time means the selection is incomplete, so null is
            // returned without a request.
            if(priceLevel == null || priceLevel.isNullOrBlank() || stopId == null || stopId.isBlank() || requestedTime == null) {
                return null
            }
            // When the option is already filled for this exact price level, stop and time, nothing
            // is requested again.
            if(stopZoneProductOption.priceLevel == priceLevel && stopZoneProductOption.stopId == stopId && stopZoneProductOption.requestedTime == requestedTime && stopZoneProductOption.availableDataList.isNotEmpty()) {
                // The zones for this price level, stop and time were already requested
                return null
            }

            val stopZoneData = DefaultTicketingEfaNetworkProvider(efaBackend!!).requestStopZone(priceLevel, stopId, requestedTime)
            // If requesting the stop zones fails, the error is returned
            if(stopZoneData.second != null)     return stopZoneData.second

            var productInstance: Pair<ChildProduct?, BelteriaError?>? = null
            if(stopZoneData.first != null) {
                // Zones are kept only when their tariffAuthority equals product.tariff, ignoring
                // case. An empty list returns NotValidStop, and a null response leads to
                // NotValidCombination below.
                val zones = stopZoneData.first!!.filter { it.tariffAuthority.equals(product.tariff, ignoreCase = true) }
                if(zones.isNotEmpty()) {
                    stopZoneProductOption.availableDataList = zones
                    stopZoneProductOption.priceLevel = priceLevel
                    stopZoneProductOption.stopId = stopId
                    stopZoneProductOption.requestedTime = requestedTime
                    stopZoneProductOption.actualData = zones.first()
                    // The child is derived after actualData holds the first zone, because
                    // getActiveChildProductFromPriceLevel filters on that zone's price level.
                    productInstance = getActiveChildProductFromPriceLevel(product)
                } else {
                    return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                }
            }

            if(productInstance?.second != null) {
                return productInstance?.second
            }

            if(productInstance?.first == null)   {
                val notValidError = TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
                return notValidError
            }

            // Details are requested for the derived child at the date option's orderDateTime, or
            // at the current time when that is null.
            val ticketDetails = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff ?: "", productInstance!!.first!!.efaId, requestedTimeDateProductOption.orderDateTime ?: DateTime())
            if(ticketDetails.second != null) {
                return ticketDetails.second
            }
            if(productNumberProductOption != null && ticketDetails.first != null) {
                val productID = ticketDetails.first?.let { tDetail ->
                    tDetail.properties["productID"]
                }
                productNumberProductOption.actualData = productID ?: ""
            }
            return null
        }

        val priceLevel = priceLevelProductOption.actualData?.value
        if(priceLevel.isNullOrBlank()) {
            return null
        }
        // Instances already loaded for this price level are not requested again.
        if(relationIdProductInstanceProductionOption.priceLevel == priceLevel && relationIdProductInstanceProductionOption.availableDataList.isNotEmpty()) {
            // The product instances for this price level were already requested
            return null
        }

        // Instances are requested for the parent's efaId and lower-cased tariff. A single instance
        // is preselected, several leave the selection null, and a null response leaves the option
        // unchanged.
        val productInstances = DefaultTicketingEfaNetworkProvider(efaBackend).requestProductInstance(priceLevel, product.efaId, product.tariff?.lowercase() ?: "")
        productInstances?.let {
            relationIdProductInstanceProductionOption.availableDataList = it
            relationIdProductInstanceProductionOption.priceLevel = priceLevel
            relationIdProductInstanceProductionOption.actualData = if(it.size == 1) it.firstOrNull() else null
        }

        // When no single child results, null is returned here rather than the helper's error.
        val productInstance = getActiveChildProductFromPriceLevel(product)
        if(productInstance.first == null) {
            return null
        }

        val ticketDetails = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff ?: "", productInstance.first!!.efaId, requestedTimeDateProductOption.orderDateTime ?: DateTime())
        if(ticketDetails.second != null) {
            return ticketDetails.second
        }
        if(productNumberProductOption != null && ticketDetails.first != null) {
            val productID = ticketDetails.first?.let { tDetail ->
                tDetail.properties["productID"]
            }
            productNumberProductOption.actualData = productID ?: ""
        }
        return null
    }

    // A single child is always selected. Otherwise, when a price level option exists, the first
    // child listing the selected level is selected, or null when none does. Without that option,
    // selectedChild keeps its previous value.
    private fun setSelectedChild(product: Product) {
        if(product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        } else {
            val priceLevelProductOption = searchForProductOption(product, "PriceLevel") as PriceLevelProductionOption?
            priceLevelProductOption?.let { priceLOption ->
                val priceLevel = priceLOption.actualData?.value
                val childProducts = product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(priceLOption.actualData?.value) }
                product.selectedChild = childProducts.firstOrNull()
            }
        }
    }

    // Fills the authorization option with the first entitlement that is still valid and lists this
    // product's efaId among its ticket keys. This runs only when the option exists and has no data
    // yet, and personalizationBackend must then be non-null.
    private suspend fun checkPermissions(product: Product, loginParameters: LoginParameters, personalizationBackend: PersonalizationBackend?){
        val authorizationProductOption = searchForProductOption(product, "AuthorizationPermission") as AuthorizationPermissionProductionOption?
        logger.debug("CheckPermission", AuthorizationOptionLog(authorizationProductOption))
        authorizationProductOption?.apply {
            if(actualData == null) {

                val entitlements = DefaultPersonalizationNetworkProvider(personalizationBackend!!).requestTicketEntitlements(loginParameters.accessToken)
                logger.debug("CheckPermission", TicketEntitlementsLog(entitlements))
                val now = DateTime()
                if(entitlements.isNotEmpty()) {
                    // An entitlement without eligibleUntil compares as -1 and is skipped. One that
                    // ends exactly now, with compareTo giving 0, is skipped too.
                    entitlements.forEach { entitlement ->
                        if((entitlement.eligibleUntil?.compareTo(now) ?: -1) > 0) {
                            entitlement.tickets.forEach { ticket ->
                                if (ticket.key == product.efaId) {
                                    authorizationProductOption.actualData = entitlement
                                    // The return ends checkPermissions at the first match, so
                                    // later entitlements are not looked at.
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Picks the child to activate: the one derived from the price level for a direct purchase, or
    // the current active child otherwise. It then fetches that child's ticket details and stores
    // its price, details and area number. A direct purchase of a product without children returns
    // null at once.
    override suspend fun setUpActiveChildProduct(product: Product, isDirectPurchase: Boolean, efaBackend: EFA?): BelteriaError? {
        if(isDirectPurchase && product.childProducts.isEmpty())     return null
        val priceLevelProductOption = searchForProductOption(product, "PriceLevel") as PriceLevelProductionOption?
        val requestedTimeProductOption = searchForProductOption(product, "DateTime") as DateTimeProductOption?
        val zoneProductOption = searchForProductOption(product, "RelationId", "StopZone") as RelationIdStopZoneProductionOption?
        val relationIdProductOption = searchForProductOption(product, "RelationId", "ProductInstance") as RelationIdProductInstanceProductionOption?
        val productNumberProductOption = searchForProductOption(product, "ProductNumber") as ProductNumberProductOption?
        val productCountProductOption = searchForProductOption(product, "PassengerCount") as PassengerCountProductOption?

        val productInstanceFromPriceLevel = if(isDirectPurchase) { getActiveChildProductFromPriceLevel(product) } else {null}
        productInstanceFromPriceLevel?.second?.let {
            return it
        }
        // A direct purchase without a single derived child fails with NotValidCombination.
        if(isDirectPurchase && productInstanceFromPriceLevel?.first == null) {
            return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
        }

        // The request is skipped when the derived child is already active, compared by efaId.
        if(isDirectPurchase && (product.activeChildProduct?.efaId == productInstanceFromPriceLevel?.first?.efaId))   return null
        // Outside a direct purchase, an active child must exist or the !! throws; efaBackend must
        // be non-null as well.
        val productInstance = if(isDirectPurchase) { productInstanceFromPriceLevel!!.first!! } else { product.activeChildProduct!! }
        val ticketDetails = DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(product.tariff ?: "", productInstance.efaId ?: "", requestedTimeProductOption?.orderDateTime ?: DateTime())
        ticketDetails.second?.let {
         return it
        }
        if(productNumberProductOption != null && ticketDetails.first != null) {
            val pId = ticketDetails.first?.let { tD -> tD.properties["productID"] }
            productNumberProductOption.actualData = pId ?: ""
        }
        // A direct purchase takes the area number from the selected stop zone when that option
        // exists, and otherwise from the selected product instance, or an empty string. Outside a
        // direct purchase, the child's own area number stays.
        val areaNumber = if(isDirectPurchase) {
            if(zoneProductOption != null) { zoneProductOption.actualData?.areaNumber } else { relationIdProductOption?.actualData?.areaNumber ?: "" }
        } else  productInstance.areaNumber
        logger.debug("ActiveChild", AreaNumberLog(areaNumber))

        val updatedProductInstance = productInstance.copy(
            price = Price(ticketDetails.first?.priceBrutto ?: 0.0),
            ticketDetail = ticketDetails.first,
            areaNumber = areaNumber
        )
        product.mainTicketDetail = ticketDetails.first
        product.activeChildProduct = updatedProductInstance
        return null
    }

    // Narrows the children to exactly one and returns it. Otherwise it returns null together with
    // an error naming the option that failed to match (stop zone or product instance), or with no
    // error when neither option exists. The steps filter by option, then by passenger count, and
    // then fall back to all children matching the price level.
    private fun getActiveChildProductFromPriceLevel (product: Product): Pair<ChildProduct?, BelteriaError?> {
        val priceLevelProductOption = searchForProductOption(product, "PriceLevel") as PriceLevelProductionOption?
        val relationIdProductInstanceProductionOption = searchForProductOption(product, "RelationId", "ProductInstance") as RelationIdProductInstanceProductionOption?
        val requestedTimeProductOption = searchForProductOption(product, "DateTime") as DateTimeProductOption?
        val relationIdStopZoneProductionOption = searchForProductOption(product, "RelationId", "StopZone") as RelationIdStopZoneProductionOption?
        val productNumberProductOption = searchForProductOption(product, "ProductNumber") as ProductNumberProductOption?
        val productCountProductOption = searchForProductOption(product, "PassengerCount") as PassengerCountProductOption?

        var instances = mutableListOf<ChildProduct>()
        // These are the children listing the selected price level. They serve as the fallback
        // whenever a stricter filter leaves none.
        val reducedInstances = product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(priceLevelProductOption?.actualData?.value) }
        if(relationIdStopZoneProductionOption != null) {
            // For the price level value "K", only the price level is used. Any other level also
            // requires each child to list the selected zone's price level.
            if(priceLevelProductOption?.actualData?.value == "K") {
                instances.addAll(product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(priceLevelProductOption?.actualData?.value) })
            } else {
                instances.addAll(product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(priceLevelProductOption?.actualData?.value) }.filter { childProduct -> childProduct.priceLevels.contains(relationIdStopZoneProductionOption.actualData?.priceLevel)  })
                if(instances.isEmpty() && product.childProducts.size > 1)   instances.addAll(reducedInstances)
            }
        } else if(relationIdProductInstanceProductionOption != null)    {
            // The product-instance path filters only by the selected instance's price level, not
            // by the chosen price level option.
            instances.addAll(product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(relationIdProductInstanceProductionOption.actualData?.priceLevel) })
        } else {
            // With neither relation option, the first child is taken.
            if(product.childProducts.isNotEmpty())  instances.add(product.childProducts.first())
        }

        // A passenger count option keeps only children whose numberOfPassenger equals the
        // selection. A null selection keeps only children whose count is also null.
        productCountProductOption?.let {option ->
            instances = instances.filter { prInstance -> prInstance.numberOfPassenger == option.actualData }.toMutableList()
        }
        // When the filters removed everything and there are several children, the price-level
        // matches come back. For example, three children with two matching the level give two
        // candidates, and therefore no result.
        if(instances.isEmpty() && product.childProducts.size > 1)   instances.addAll(reducedInstances)
        var error : BelteriaError? = null
        if(relationIdStopZoneProductionOption != null)  {
            error = TicketingError(TicketingErrorCodes.StopIsNotMatchingThePriceLevel.code, "")
        } else if(relationIdProductInstanceProductionOption != null) {
            error = TicketingError(TicketingErrorCodes.AreaIsNotMatchingThePriceLevel.code, "")
        }

        // Exactly one candidate is needed for a result.
        return if(instances.count() <= 1 && instances.isNotEmpty()) { Pair(instances.firstOrNull(), null) } else { Pair(null, error) }
    }

}
