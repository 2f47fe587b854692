/*
 * Prepares and checks products for the tariff keyed "VRS". For direct purchases, validateProduct
 * picks the child product matching the chosen price level. It then asks the EFA backend, through
 * DefaultTicketingEfaNetworkProvider, for ticket products and ticket details, and writes the
 * results into the RelationId, ProductNumber and origin zone options. setUpActiveChildProduct
 * reads product.selectedChild and the RelationId selection, requests ticket details for the chosen
 * child and stores a priced copy as activeChildProduct. The option builders turn blueprint JSON
 * into product options. The remaining methods rebuild a Product from a data form or a stored
 * ticket. All working state lives in the Product and its options, and errors are returned or
 * passed to a listener.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonArray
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
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketProductProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketDetail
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
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

/**
 * Every lookup of a product list in this class keeps only products whose tariff equals tariffKey,
 * ignoring case. Calls to the EFA backend go through a new DefaultTicketingEfaNetworkProvider each
 * time, and none of their results is cached on the validator.
 */
class VRSTariffValidator : TariffValidator() {
    override val tariffKey = "VRS"
    private val logger = Logging.logger("VRSTariffValidator")

    /**
     * Does work only for direct purchases and returns null at once otherwise. A direct purchase
     * needs a non-null efaBackend, because it is force-unwrapped before use. The selected child is
     * set first and the relation options second. The result is the first error met while fetching
     * from EFA, or null.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): BelteriaError? {
        return if (isDirectPurchase) {
            // setup selectedChild
            setSelectedChild(product)
            // get relationId options
            setUpRelationIdProductOption(product, isDirectPurchase, efaBackend!!)
        } else
            null
    }

    /**
     * With a PriceLevel option, a current child that already lists the chosen level is kept, and
     * the method returns before the single-child rule below. Otherwise selectedChild becomes the
     * first child listing that level, or null when none does.
     */
    private fun setSelectedChild(product: Product) {
        val priceLevelOption =
            product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
        if (priceLevelOption != null) {
            val selectedPriceLevel = priceLevelOption.actualData?.value
            // keep the current child if it already offers the chosen price level
            if (product.selectedChild?.priceLevels?.contains(selectedPriceLevel) == true) {
                return
            }
            product.selectedChild =
                product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(selectedPriceLevel) }
                    .firstOrNull()
        }
        logger.debug { "set selectedchild called" }
        // A product with exactly one child always ends up with that child, even when the filter
        // above found no match. For example, a lone child with levels ["A"] and a chosen level "B"
        // is still selected here.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     * Leaves the ProductNumber option untouched when the details are null. When details exist, the
     * option takes their "productID" property, or an empty string if that property is absent.
     */
    private fun applyProductNumber(product: Product, ticketDetailResult:Pair<TicketDetail?, BelteriaError?>){
        (product.searchForProductOption("ProductNumber") as ProductNumberProductOption?)?.also { productNumberOption ->
            if (ticketDetailResult.first != null)
                productNumberOption.actualData = ticketDetailResult.let {
                    it.first?.properties?.get("productID")
                } ?: ""
        }
    }

    /**
     * Acts only when the RelationId, DateTime and PriceLevel options all exist, and branches on
     * the RelationId subtype ("TicketProduct" or "Value"). Any other case returns null without
     * changes. In both branches the EFA id comes from the first child listing the chosen price
     * level, not from product.selectedChild. If no child lists it, the result is
     * NotValidCombination. Each network result is a pair whose second element is an error, and
     * that error is returned before anything else changes.
     */
    private suspend fun setUpRelationIdProductOption(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA
    ): BelteriaError? {
        val priceLevelOption =
            product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
        val relationIdOption = product.searchForProductOption("RelationId")
        val dateTimeOption =
            product.searchForProductOption("DateTime") as DateTimeProductOption?

        if (relationIdOption != null && relationIdOption.optionSubType == "TicketProduct" && dateTimeOption != null && priceLevelOption != null) {
            val ticketProdOption = relationIdOption as RelationIdTicketProductProductOption
            val selectedPriceLevel = priceLevelOption.actualData?.value
            val dateTime = dateTimeOption.orderDateTime

            // A blank price level means nothing has been chosen yet, so the method returns without
            // an error.
            if (selectedPriceLevel.isNullOrBlank()) return null

            val selectedChildProduct = product.childProducts.firstOrNull { it.priceLevels.contains(selectedPriceLevel) }
            val efaId = selectedChildProduct?.efaId ?: return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

            // Skips both network requests when ticket products are already loaded for the same EFA
            // id, compared ignoring case. For example, a stored "abc" matches a new "ABC". The
            // product number is then not refreshed either.
            if (ticketProdOption.availableDataList.isNotEmpty() && ticketProdOption.selectedEfaId.equals(efaId, ignoreCase = true)) {
                // ticket products for this efaId were already requested
            } else {
                val efaProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                // The tariff is lowercased for this request but passed as is to
                // requestTicketDetails below. A missing order date falls back to a new DateTime().
                val result = efaProvider.requestTicketProduct(
                    product.tariff?.lowercase() ?: "",
                    dateTime ?: DateTime(),
                    efaId
                )
                if (result.second != null) return result.second
                // A null list leaves the option as it was, including selectedEfaId, so the next
                // call requests again.
                result.first?.let { list ->
                    ticketProdOption.availableDataList = list
                    ticketProdOption.selectedEfaId = efaId
                    // This is true whenever the method is reached from validateProduct.
                    if (isDirectPurchase) {
                        // A ticket product is preselected only when exactly one is offered. With
                        // two or more, actualData is cleared to null so that a choice must be
                        // made, which also skips the origin zone step below.
                        ticketProdOption.actualData =
                            if (ticketProdOption.availableDataList.size == 1) {
                                ticketProdOption.availableDataList.firstOrNull()
                            } else {
                                null
                            }
                    }
                }
                val ticketDetailResult = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff
                    ?: "", efaId, dateTime ?: DateTime() )
                if (ticketDetailResult.second != null) return ticketDetailResult.second
                applyProductNumber(product, ticketDetailResult)
            }

            // Origin zone name and id come from the first area of the first relation key of the
            // chosen ticket product. They become null if any link in that chain is missing.
            if (ticketProdOption.actualData != null && isDirectPurchase) {
                (product.searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?)?.let { originStronNameOption ->
                    val originStopName = ticketProdOption.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.name
                    originStronNameOption.actualData = originStopName
                }
                (product.searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?)?.let { originStronNameOption ->
                    val originStopName = ticketProdOption.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
                    originStronNameOption.actualData = originStopName
                }
            }

        } else if (relationIdOption != null
            && relationIdOption.optionSubType == "Value"
            && dateTimeOption != null
            && priceLevelOption != null
        ) {
            // Unlike the TicketProduct branch, this branch keeps no record of an earlier request
            // and asks for ticket details on every call.
            val relationValueOption = relationIdOption as RelationIdValueProductionOption
            val selectedPriceLevel = priceLevelOption.actualData?.value
            val dateTime = dateTimeOption.orderDateTime

            if (selectedPriceLevel.isNullOrBlank()) return null
            val selectedChildProduct =
                product.childProducts.filter { childProduct -> childProduct.priceLevels.contains(selectedPriceLevel) }
                    .firstOrNull()

            val efaId = selectedChildProduct?.efaId
                ?: return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

            val efaProvider = DefaultTicketingEfaNetworkProvider(efaBackend)

            val ticketDetailResult = efaProvider.requestTicketDetails(product.tariff
                ?: "", efaId, dateTime ?: DateTime())
            if (ticketDetailResult.second != null) return ticketDetailResult.second
            applyProductNumber(product, ticketDetailResult)

            // The origin zone options mirror the chosen relation area, with its name as zone name
            // and its id as zone id.
            if (relationValueOption.actualData != null && isDirectPurchase) {
                (product.searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?)?.let { originStronNameOption ->
                    val originStopName = relationValueOption.actualData?.name
                    originStronNameOption.actualData = originStopName
                }
                (product.searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?)?.let { originStronNameOption ->
                    val originStopName = relationValueOption.actualData?.id
                    originStronNameOption.actualData = originStopName
                }
            }
        }
        return null
    }

    /**
     * Runs for non-direct purchases, or for direct purchases whose product has children; a direct
     * purchase without children returns null untouched. A direct purchase takes the child whose
     * efaId contains the chosen ticket product's id, and otherwise children whose efaId equals
     * selectedChild's. A non-direct purchase uses the existing activeChildProduct. Ticket details
     * for that child are then requested and written back onto the product.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?
    ): BelteriaError? {
        logger.debug { "setUpActiveChildProduct called" }

        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            val priceLevelOption =
                product.searchForProductOption("PriceLevel") as PriceLevelProductionOption?
            val relationIdOption = product.searchForProductOption("RelationId")
            val dateTimeOptionForOrderDate =
                product.searchForProductOption("DateTime") as DateTimeProductOption?
            val dateTime: DateTime? =
                dateTimeOptionForOrderDate?.orderDateTime

            val selectedChildProductRelationIds: MutableList<ChildProduct> = mutableListOf()

            // Matching is by substring, so a ticket product id "12" matches both "X-12" and
            // "X-123". Two matches, or none, yield NotValidCombination below. This path also needs
            // a ticket product to be chosen, since its id is force-unwrapped.
            if (isDirectPurchase && relationIdOption != null && relationIdOption.optionSubType == "TicketProduct") {
                val ticketProdOption = relationIdOption as RelationIdTicketProductProductOption
                ticketProdOption.actualData.let { ticketProduct ->
                    val selectedChild = product.childProducts.filter { it.efaId.contains(ticketProduct?.id!!) }
                    selectedChildProductRelationIds.addAll(selectedChild)
                }

                if (isDirectPurchase && (selectedChildProductRelationIds.size > 1 || selectedChildProductRelationIds.isEmpty())
                ) {
                    return TicketingError(
                        TicketingErrorCodes.NotValidCombination.code, ""
                    )
                }

            } else if (isDirectPurchase && product.selectedChild != null) {
                val selectedChildRelationId = product.selectedChild
                if (selectedChildRelationId != null) {
                    val selectedChild = product.childProducts.filter {
                        it.efaId == selectedChildRelationId.efaId
                    }

                    selectedChildProductRelationIds.addAll(selectedChild)
                }
            }

            // For a direct purchase, first() throws on an empty list, so one of the two branches
            // above must have found a child. For a non-direct purchase, activeChildProduct must be
            // non-null, because it is force-unwrapped below.
            var childProduct =
                if (isDirectPurchase) selectedChildProductRelationIds.first() else product.activeChildProduct

            // Holds a single area id: the first area of the first relation key for a TicketProduct
            // selection, the chosen relation area's id for a Value selection, or null otherwise.
            val relationList = if (relationIdOption != null && relationIdOption.optionSubType == "TicketProduct") {
                ((relationIdOption as RelationIdTicketProductProductOption).actualData)?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
            } else if (relationIdOption != null && relationIdOption.optionSubType == "Value") {
                ((relationIdOption as RelationIdValueProductionOption).actualData)?.id
            } else {
                null
            }

            // Every path reaching this point needs a non-null efaBackend.
            val efaProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)

            val ticketDetailResult =
                efaProvider.requestTicketDetails(product.tariff ?: "", childProduct!!.efaId, dateTime ?: DateTime(), relationList)

            if (ticketDetailResult.second != null) {
                return ticketDetailResult.second
            }

            // set productNumber of prodOption
            val productNumberOption = product.searchForProductOption("ProductNumber") as ProductNumberProductOption?
            if (productNumberOption != null && !productNumberOption.isFixed) {
                productNumberOption.actualData = ticketDetailResult.first?.properties?.get("productID") ?: ""
            }

            // A direct purchase takes its area number from the selected relation area. A
            // non-direct purchase keeps the child's own area number.
            val areaNumber = if (isDirectPurchase) {
                relationList
            } else {
                childProduct.areaNumber
            }
            // copy builds a new child, so the entry inside childProducts is not reassigned.
            // Without details the price total falls back to 0.00.
            childProduct =
                childProduct.copy(
                    price = Price(
                        total = ticketDetailResult.first?.priceBrutto ?: 0.00
                    ),
                    ticketDetail = ticketDetailResult.first,
                    areaNumber = areaNumber
                )
            product.mainTicketDetail = ticketDetailResult.first
            product.activeChildProduct = childProduct
        }
        return null
    }

    /**
     * Adds up to three options derived from the blueprint's child products, then appends
     * everything generateCustomProductOptions builds. AuthorizationRequired must be a JSON boolean
     * when present. PriceLevel is offered only if the blueprint lists it and at least one child
     * has price levels. The Persons choices come from the children.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        val productOptions = mutableListOf<ProductOption<*>>()

        if (blueprintListObject.containsKey("AuthorizationRequired") && blueprintListObject.getValue("AuthorizationRequired").jsonPrimitive.boolean) {
            productOptions.add(AuthorizationPermissionProductionOption(initialData = null))
        }
        // check first whether any child product defines price levels
        val hasPriceLevels = if (blueprintObject.childProducts.isNotEmpty()) {
            var hasPriceLevels = false
            blueprintObject.childProducts.forEach { child ->
                if (!child.priceLevels.isNullOrEmpty())
                    hasPriceLevels = true
            }
            hasPriceLevels
        } else { false }

        if (blueprintListObject.containsKey("PriceLevel") && hasPriceLevels) {
            val priceLevels = mutableListOf<PriceLevel>()
            // Only each child's last price level counts, deduplicated in order of first
            // appearance. For example, children with [a, b], [b] and [c] yield the levels b and c.
            blueprintObject.childProducts.mapNotNull { it.priceLevels?.lastOrNull() }.let { uPriceLevels ->
                uPriceLevels.distinct().forEach {
                    priceLevels.add(
                        PriceLevel(it)
                    )
                }
            }
            productOptions.add(PriceLevelProductionOption(availablePriceLevels = priceLevels))
        }
        if (blueprintListObject.containsKey("Persons")) {
            val availablePersonList = mutableListOf<Int>()
            // Each child's first person count is taken, then deduplicated and sorted. For example,
            // [2, 5], [1] and [2] give [1, 2]. A present persons list must be non-empty, because
            // first() throws on an empty one.
            blueprintObject.childProducts.mapNotNull { it.persons?.first() }.let { uPersons ->
                uPersons.distinct().sorted().forEach { availablePersonList.add(it) }
            }
            productOptions.add(PassengerCountProductOption(availableNumberOfPassengers = availablePersonList))
        }

        productOptions.addAll(
            generateCustomProductOptions(
                blueprintListObject,
                prefilledProductOptions,
                isExternal,
                areOptionsEnabled
            )
        )
        return productOptions
    }

    /**
     * Adds one option per blueprint key found, in a fixed order: authorization, origin stop,
     * valid-from date, relation id, origin zone id, origin zone name, product number and ticket
     * holder. Keys that are absent add nothing. areOptionsEnabled sets the enabled flag on the
     * stop and date options only.
     */
    override fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {
        val productOptions = mutableListOf<ProductOption<*>>()

        if (blueprintListObject.containsKey("AuthorizationRequired") && blueprintListObject.getValue(
                "AuthorizationRequired"
            ).jsonPrimitive.boolean
        ) {
            productOptions.add(AuthorizationPermissionProductionOption(initialData = null))
        }
        // A JSON null adds an enabled stop option without a filter. A non-object value also adds
        // one, because the cast yields null. An object adds the option only when it carries
        // "Hidden" set to false. So {"Filter":{...}} alone adds nothing, while
        // {"Hidden":false,"Filter":{...}} adds an option with that filter.
        if (blueprintListObject.containsKey("OriginStop")) {
            if (blueprintListObject["OriginStop"] is JsonNull)
                productOptions.add(
                    StartStopProductOption().apply {
                        this.isEnabled = areOptionsEnabled
                    }
                )
            else {
                val originStop =
                    blueprintListObject["OriginStop"] as? JsonObject
                val hidden =
                    originStop?.get("Hidden")?.jsonPrimitive?.boolean ?: false
                if (originStop == null || (originStop.containsKey("Hidden") && !hidden)) {
                    productOptions.add(
                        StartStopProductOption().apply {
                            this.isEnabled = areOptionsEnabled
                            (originStop?.get("Filter") as? JsonObject)?.let { filterObject ->
                                this.filter = filterObject.toStringMap()
                            }
                        }
                    )
                }
            }
        }

        if (blueprintListObject.containsKey("ValidFrom")) {
            // ValidFrom must be a JSON object, since this hard cast throws otherwise.
            val validFrom =
                blueprintListObject["ValidFrom"] as JsonObject

            val preSale = if (validFrom.containsKey("PreSale")) {
                // Strips every "d" and parses the rest, so "30d" gives 30, which is passed to
                // DateTime().add below. Non-numeric text gives null, and no latest date is set
                // then.
                validFrom["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull()
            } else {
                null
            }

            val type = if (validFrom.containsKey("Type")) {
                validFrom["Type"]!!.jsonPrimitive.content
            } else {
                null
            }

            // "date" gives a fixed midnight time with a date choice, and "month" gives a
            // month-and-year choice. Any other type, including a missing one, gives a free date
            // and time. External products get no earliest or latest bound.
            productOptions.add(
                if (type == "date") {
                    val defaultTime = DateTime(hour = 0, minute = 0)
                    val minValidFromFilter = if (isExternal) null else DateTime()
                    val maxOrderDateFilter =
                        if (isExternal || preSale == null) null else DateTime().add(preSale)
                    DateTimeProductOption.createFixedTime(
                        fixedTime = defaultTime,
                        earliestDate = minValidFromFilter,
                        latestDate = maxOrderDateFilter,
                    ).apply {
                        this.isEnabled = areOptionsEnabled
                    }
                } else if (type == "month") {
                    val defaultTime = DateTime(hour = 0, minute = 0)
                    val minValidFromFilter = if (isExternal) null else DateTime()
                    val maxOrderDateFilter =
                        if (isExternal || preSale == null) null else DateTime().add(preSale)
                    DateTimeProductOption.createMonthAndYear(
                        fixedTime = defaultTime,
                        earliestDate = minValidFromFilter,
                        latestDate = maxOrderDateFilter
                    ).apply {
                        this.isEnabled = areOptionsEnabled
                    }
                } else {
                    val minValidFromFilter = if (isExternal) null else DateTime()
                    val maxOrderDate =
                        if (isExternal || preSale == null) null else DateTime().add(preSale)
                    DateTimeProductOption.createDateAndTime(
                        earliestDate = minValidFromFilter,
                        latestDate = maxOrderDate
                    ).apply {
                        this.isEnabled = areOptionsEnabled
                    }
                }
            )
        }
        // Keys are read in capitalized or lowercase form, but type values must match
        // "ticketproduct" or "value" exactly. A hidden RelationId adds no option. The
        // TicketProduct option starts disabled and empty, and setUpRelationIdProductOption fills
        // it later.
        if (blueprintListObject.containsKey("RelationId")) {
            val relationId = blueprintListObject["RelationId"] as? JsonObject
            val type =
                (relationId?.get("Type") ?: relationId?.get("type"))?.jsonPrimitive?.content
            val hidden =
                (relationId?.get("Hidden") ?: relationId?.get("hidden"))?.jsonPrimitive?.boolean
                    ?: false
            // Values must be a JSON array when present, because this cast throws otherwise.
            val values = (relationId?.get("Values") ?: relationId?.get("values")) as JsonArray?

            if (!hidden) {
                if (type == "ticketproduct") {
                    productOptions.add(RelationIdTicketProductProductOption().apply {
                        this.isEnabled = false
                    })
                } else if (type == "value") {
                    val availableDataList = mutableListOf<RelationArea>()
                    // Only object entries are read. Missing "Value" or "Name" fields become null
                    // id or name.
                    if (values != null) {
                        values.forEach {
                            if (it is JsonObject) {
                                val value = it["Value"]?.jsonPrimitive?.content
                                val name = it["Name"]?.jsonPrimitive?.content
                                availableDataList.add(
                                    RelationArea(
                                        id = value,
                                        name = name
                                    )
                                )
                            }
                        }
                    }
                    productOptions.add(
                        prefilledProductOptions["RelationId"] ?: RelationIdValueProductionOption(isVisible = hidden).apply {
                            this.isEnabled = true
                            actualData = availableDataList.firstOrNull()
                            this.availableDataList = availableDataList
                        })
                }
            }
        }
        // A JSON null, a non-object value, or an object without a true Hidden flag each add a
        // visible option.
        if (blueprintListObject.containsKey("OriginZoneId")) {
            if (blueprintListObject["OriginZoneId"] is JsonNull) {
                productOptions.add(OriginZoneIdProductOption(isVisible = true))
            } else {
                val originZoneId = blueprintListObject["OriginZoneId"] as? JsonObject
                val hidden = (originZoneId?.get("Hidden") ?: originZoneId?.get("hidden"))?.jsonPrimitive?.boolean
                    ?: false
                if (!hidden) {
                    productOptions.add(OriginZoneIdProductOption(isVisible = true))
                }
            }
        }
        if (blueprintListObject.containsKey("OriginZoneName")) {
            if (blueprintListObject["OriginZoneName"] is JsonNull) {
                productOptions.add(OriginZoneNameProductOption(isVisible = true))
            } else {
                val originZoneName =
                    blueprintListObject["OriginZoneName"] as? JsonObject
                val hidden =
                    (originZoneName?.get("Hidden") ?: originZoneName?.get("hidden"))?.jsonPrimitive?.boolean
                        ?: false
                if (!hidden) {
                    productOptions.add(OriginZoneNameProductOption(isVisible = true))
                }
            }
        }
        // A JSON null gives an empty, editable number. Any other primitive value becomes a fixed
        // number, which setUpActiveChildProduct then leaves alone.
        if (blueprintListObject.containsKey("ProductNumber")) {
            if (blueprintListObject["ProductNumber"] is JsonNull) {
                productOptions.add(ProductNumberProductOption(isVisible = true))
            } else {
                val productNumberValue =
                    blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                productOptions.add(
                    ProductNumberProductOption(
                        actualData = productNumberValue,
                        isFixed = true, isVisible = true,
                        initialData = productNumberValue
                    )
                )
            }
        }
        // Only the key's presence matters, and its value is never read.
        if (blueprintListObject.containsKey("TicketHolder")) {
            productOptions.add(
                PassengerInfoProductOption().apply {
                    this.isEnabled = true
                }
            )
        }

        return productOptions
    }

    /**
     * Matches on the part of efaId before the first "-". For example, "ABC-12" looks up a product
     * whose efaId is "ABC". An empty efaId returns null without a search.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val splitEfaId = productDataForm.efaId.split("-")

        if (productDataForm.efaId.isEmpty()) {
            return null
        } else {
            return productList
                .filter { splitEfaId.first() == it.efaId && it.tariff.equals(tariffKey, ignoreCase = true) }
                .firstOrNull()
        }
    }

    /**
     * Reports its outcome only through the listener: either a product or an error, called once at
     * most, with nothing returned. The checks run in order: an efaId containing "-", a non-empty
     * area number and a use quota of at least 1, a matching product, then required data per
     * option. Options that pass are copied, disabled and pinned to the form's values.
     */
    override fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {
        val splitEfaId = productDataForm.efaId.split("-")

        // "ABC" has no dash and fails here, while "ABC-12" passes. A lone "-" splits into two
        // empty parts and also passes.
        if (splitEfaId.size < 2) {
            productFromProductDataFormListener?.invoke(
                null, ProductDataFormError(
                    ProductDataFormErrorCodes.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            )
            return
        }

        if (!hasRequiredChildProductData(productDataForm, productFromProductDataFormListener)) {
            return
        }

        val originalProduct = originalTripResultsProductList.filter {
            it.efaId == splitEfaId.first() && it.tariff.equals(tariffKey, ignoreCase = true)
        }.firstOrNull()

        // no matching product
        if (originalProduct == null) {
            productFromProductDataFormListener?.invoke(
                null, ProductDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
            return
        }

        val productOptions = mutableListOf<ProductOption<*>>()
        // forEach is inline, so the return below leaves validateProductDataForm itself. The first
        // option missing its required data stops all further work after its error has been
        // reported. Options of any type not listed in this chain, such as authorization or
        // passenger count, are left out of the result.
        originalProduct.allProductOptions().forEach { prOption ->
            if (!hasRequiredProductOptionData(
                    prOption,
                    productDataForm,
                    productFromProductDataFormListener
                )
            ) {
                return
            }

            if (prOption is DateTimeProductOption) {
                // The option is fixed to one instant: earliest, latest, fixed date and fixed time
                // are all the parsed validFrom.
                val validFromDate = ISO8601Formatter.parse(productDataForm.validFrom)
                val dateTimeOption = prOption.copy(
                    type = DateTimeProductOption.Type.FIXED_DATE_TIME,
                    fixedTime = validFromDate,
                    earliestDate = validFromDate,
                    latestDate = validFromDate,
                    fixedDate = validFromDate
                ).apply { isEnabled = false }
                productOptions.add(dateTimeOption)
            } else if (prOption is PriceLevelProductionOption) {
                // The form's price level becomes both the only choice and the selection.
                val priceLevel = PriceLevel(productDataForm.priceLevel)
                val priceLevelOption = prOption.copy(
                    availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel))).apply { isEnabled = false }
                priceLevelOption.actualData = priceLevel
                productOptions.add(priceLevelOption)
            } else if (prOption is RelationIdValueProductionOption) {
                // The relation area comes from the form's first relation key, with empty strings
                // for its id and name when there is none.
                val relationArea = RelationArea(
                    productDataForm.relationKeys.firstOrNull()?.id ?: "",
                    productDataForm.relationKeys.firstOrNull()?.name ?: ""
                )
                val relationIdOption = prOption.copy(
                    actualData = relationArea,
                    initialData = relationArea
                ).apply { isEnabled = false }
                relationIdOption.availableDataList = listOf(relationArea)
                productOptions.add(relationIdOption)
            } else if (prOption is StartStopProductOption) {
                val actualStop = productDataForm.originStop
                val originStopIdOption = prOption.copy().apply { isEnabled = false }
                originStopIdOption.actualData = actualStop
                productOptions.add(originStopIdOption)
            } else if (prOption is EndStopProductOption) {
                val actualStop = productDataForm.destinationStop
                val destinationStopOption = prOption.copy().apply { isEnabled = false }
                destinationStopOption.actualData = actualStop
                productOptions.add(destinationStopOption)
            } else if (prOption is OriginZoneNameProductOption) {
                // Both the zone name and zone id options receive the form's first zone string, or
                // null when there are no zones.
                val zoneName = productDataForm.zones?.firstOrNull()

                val originZoneOption = prOption.copy(
                    actualData = zoneName).apply { isEnabled = false }
                originZoneOption.actualData = productDataForm.zones?.firstOrNull()
                productOptions.add(originZoneOption)
            } else if (prOption is OriginZoneIdProductOption) {
                val zoneId = productDataForm.zones?.firstOrNull()

                val originZoneOption = prOption.copy(
                    actualData = zoneId).apply { isEnabled = false }
                originZoneOption.actualData = productDataForm.zones?.firstOrNull()
                productOptions.add(originZoneOption)
            } else if (prOption is ProductNumberProductOption) {
                val productNumber = productDataForm.productNumber
                // A non-empty number is fixed to the form's value. An empty one keeps the original
                // option instance itself, not a copy.
                if (productNumber.isNotEmpty()) {
                    val productNumberOption = prOption.copy(
                        actualData = productNumber,
                        isFixed = true
                    )
                    productNumberOption.actualData = productNumber
                    productOptions.add(productNumberOption)
                } else {
                    productOptions.add(prOption)
                }
            } else if (prOption is PassengerInfoProductOption) {
                val passengerOption = prOption.copy()
                productOptions.add(passengerOption)
            }
        }

        val areaNumber = productDataForm.areaNumber
        // The child keeps the full form efaId, suffix included. Its name falls back to the
        // original product's name when ticketName is null or empty.
        val childProduct = ChildProduct(
            efaId = productDataForm.efaId,
            description = originalProduct.description,
            name = if (productDataForm.ticketName.isNullOrEmpty()) originalProduct.name else productDataForm.ticketName!!,
            shortDescription = originalProduct.shortDescription,
            priceLevels = listOf(productDataForm.priceLevel),
            price = Price(total = productDataForm.price),
            areaNumber = areaNumber,
            numberOfPassenger = productDataForm.passengerCount,
            useQuota = productDataForm.useQuota,
        )

        // all options are merged into productOptions, so the other option lists are cleared
        val product = originalProduct.copy(
            configurableOptions = productOptions,
            customRequiredOptions = emptyList(),
            customOptionalOptions = emptyList(),
            selectedChild = childProduct
        )
        productFromProductDataFormListener?.invoke(product, null)
    }

    /**
     * Only DateTime and PriceLevel options have requirements: a non-empty validFrom or a non-empty
     * price level. On a miss the error goes to the listener and the result is false. Every other
     * option passes.
     */
    private fun hasRequiredProductOptionData(
        prOption: ProductOption<*>,
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        return if (prOption is DateTimeProductOption) {
             (productDataForm.validFrom.isNotEmpty()).also { validFrom ->
                 if (!validFrom) {
                    productFromProductDataFormListener?.invoke(
                        null,
                        ProductDataFormError(
                            ProductDataFormErrorCodes.EmptyValidFromDate.code,
                            "ValidFrom date is empty"
                        )
                    )
                }
            }
        } else if (prOption is PriceLevelProductionOption) {
             (productDataForm.priceLevel.isNotEmpty()).also { priceLevel ->
                 if (!priceLevel) {
                    productFromProductDataFormListener?.invoke(
                        null,
                        ProductDataFormError(
                            ProductDataFormErrorCodes.EmptyPriceLevel.code,
                            "PriceLevel is empty"
                        )
                    )
                }
            }
        } else {
            true
        }
    }

    /**
     * Requires a non-empty area number and a use quota of at least 1, in that order. For example,
     * useQuota 0 reports UseQuotaIsLessThanOne and returns false.
     */
    private fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        return if (productDataForm.areaNumber.isEmpty()) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.EmptyAreaNumber.code,
                    "AreaNumber is empty"
                )
            )
            false
        } else if (productDataForm.useQuota < 1) {
            productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                    "Use quota cannot be less than 1"
                )
            )
                false
        }  else {
            true
        }
    }

    /**
     * Matches the ticket's ticketClass against a product's whole efaId, with no splitting on "-".
     * A missing match returns NoMatchingProduct in the pair's second slot.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        val originalProduct = originalProductList.filter {
            it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true)
        }.firstOrNull()
            ?: return Pair(
                null, ProductDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
        return Pair(productFromMyTicket(originalProduct, myTicket), null)
    }

    /**
     * An empty ticketId is reported as NotValidEfaId before any lookup. Matching then uses
     * ticketClass, as in repurchaseProductFromMyTicket, and every outcome goes to the callback.
     */
    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?
    ) {
        if (creditTicket.ticketId.isEmpty()) {
            productFromCreditMyTicket?.invoke(
                null, ProductDataFormError(
                    ProductDataFormErrorCodes.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            )
            return
        }

        val originalProduct = originalProductList.filter {
            it.efaId == creditTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true)
        }.firstOrNull()

        // no matching product
        if (originalProduct == null) {
            productFromCreditMyTicket?.invoke(
                null, ProductDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
            return
        }
        productFromCreditMyTicket?.invoke(productFromMyTicket(originalProduct, creditTicket), null)
    }

    /**
     * The product again for a ticket: its options with the ticket's price level fixed (and a
     * purchased ticket's origin), and the children of that price level.
     */
    private fun productFromMyTicket(originalProduct: Product, myTicket: MyTicket): Product {
        val productOptions = mutableListOf<ProductOption<*>>()
        // Options of any type not listed in this chain are dropped from the result. Listed ones
        // are copied, so the original product's options are not shared.
        originalProduct.allProductOptions().forEach { prOption ->
            if (prOption is PriceLevelProductionOption) {
                val priceLevelOption = prOption.copy(
                    availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)))
                priceLevelOption.actualData = PriceLevel(myTicket.priceLevel)
                productOptions.add(priceLevelOption)
            } else if (prOption is StartStopProductOption) {
                val originStopIdOption = prOption.copy()
                // Only a purchased ticket carries an origin stop. For other tickets the copied
                // stop option keeps its existing data.
                if (myTicket is PurchasedMyTicket) {
                    originStopIdOption.actualData = TicketStop(myTicket.origin, myTicket.originName)
                }
                productOptions.add(originStopIdOption)
            } else if (prOption is DateTimeProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is RelationIdTicketProductProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is RelationIdValueProductionOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is EndStopProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is OriginZoneNameProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is OriginZoneIdProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is ProductNumberProductOption) {
                productOptions.add(prOption.copy())
            } else if (prOption is PassengerInfoProductOption) {
                productOptions.add(prOption.copy())
            }
        }

        // Only children listing the ticket's price level are kept. For example, level "X" keeps
        // children whose priceLevels contain "X", and may leave none.
        return originalProduct.copy(
            configurableOptions = productOptions,
            customRequiredOptions = emptyList(),
            customOptionalOptions = emptyList(),
            childProducts = originalProduct.childProducts.filter { it.priceLevels.contains(myTicket.priceLevel) }
        )
    }
}
