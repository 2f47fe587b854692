/*
 * Implements the tariff rules for products whose tariff matches "NRW". A direct purchase resolves
 * a RelationId option of subtype Value by fetching the parent's ticket details, which set the
 * product number, the price level and an active child carrying the selected area.
 * setUpActiveChildProduct then refreshes that child's ticket details, price and validity date.
 * Option generation uses the entry from prefilledProductOptions in place of a new option wherever
 * one exists under the matching key. The form, credit and my-ticket methods copy the matching
 * parent's options with the given data applied and make no backend calls.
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
import net.belteria.ticketing.AreaChoiceProductOption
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
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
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
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

private val logger: Logger = Logging.logger("WTBTariffValidator")

@Suppress("UNCHECKED_CAST")
class NRWTariffValidator : TariffValidator() {
    // Every lookup in this class compares this key with Product.tariff while ignoring case.
    override val tariffKey = "NRW"

    override suspend fun validateProduct(
            product: Product,
            isDirectPurchase: Boolean,
            personalizationBackend: PersonalizationBackend?,
            efaBackend: EFA?,
            loginParameters: LoginParameters?
    ): BelteriaError? {
        // Only a direct purchase fetches data; other calls return null. For a direct purchase,
        // efaBackend must be non-null or the !! throws.
        if(isDirectPurchase) {
            return setUpRelationIdProductOption(product, efaBackend!!)
        }
        return null
    }

    private suspend fun setUpRelationIdProductOption(
            product: Product, efaBackend: EFA
    ): BelteriaError? {
        // Without a RelationId option of subtype Value there is nothing to resolve, and null is
        // returned before any request.
        val relationIdProductOption =
                product.searchForProductOption<RelationIdValueProductionOption>("RelationId", "Value") ?: return null

        val dateTimeProductOption =
                product.searchForProductOption<DateTimeProductOption>("DateTime")

        val ticketingEfaProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
        // Details are requested for the parent's efaId at the DateTime option's orderDateTime, or
        // at the current time when the option or its value is missing.
        val ticketDetailResponsePair = ticketingEfaProvider.requestTicketDetails(
                product.tariff ?: "", //should not be null here
                product.efaId,
                dateTimeProductOption?.orderDateTime ?: DateTime()
        )
        logger.debug { "setUpRelationIdProductOption ticketDetailResponsePair: $ticketDetailResponsePair" }

        ticketDetailResponsePair.second?.let { error ->
            return error
        }

        val ticketDetail = ticketDetailResponsePair.first
        // productID fills the product number, or an empty string when it is absent. The option is
        // left unchanged when no details came back.
        product.searchForProductOption<ProductNumberProductOption>("ProductNumber")?.let { opt ->
            if (ticketDetail != null) {
                opt.actualData = ticketDetail.properties["productID"] ?: ""
            }
        }

        // The price level comes from the ticket details and becomes both the only available level
        // and the selection. Details without a price level make the !! throw.
        product.searchForProductOption<PriceLevelProductionOption>("PriceLevel")?.let { opt ->
            val level = ticketDetailResponsePair.first?.priceLevel?.let { stringLvl ->
                PriceLevel(stringLvl)
            }
            opt.availablePriceLevels = listOf(level!!)
            opt.actualData = level
        }
        // The active child is replaced by a new one holding only the parent's efaId and the
        // selected area id, or an empty string when nothing is selected.
        product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                areaNumber = relationIdProductOption.actualData?.id ?: "")

        return null
    }

    // Refreshes the active child with ticket details for its own efaId, then sets the child's
    // name, price and details and stores the details on the product. This runs only when a Value
    // RelationId option exists, and efaBackend must then be non-null.
    override suspend fun setUpActiveChildProduct(
            product: Product,
            isDirectPurchase: Boolean,
            efaBackend: EFA?,
    ): BelteriaError? {
        val dateTimeProductOption = product.searchForProductOption<DateTimeProductOption>("DateTime")
        // The result of this lookup is not kept; it only decides whether the method continues.
        product.searchForProductOption<RelationIdValueProductionOption>("RelationId", "Value") ?: return null

        val ticketingEfaProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
        val localActiveChildProduct = product.activeChildProduct
        // Without an active child, an empty ticket id is sent to the backend.
        val ticketDetailResponsePair = ticketingEfaProvider.requestTicketDetails(
                product.tariff ?: "",//should not be null here
                localActiveChildProduct?.efaId ?: "",//should not be null here
                dateTimeProductOption?.orderDateTime ?: DateTime()
        )
        ticketDetailResponsePair.second?.let { error ->
            return error
        }

        // When a date is selected, the details' validFrom is replaced with that date in ISO 8601
        // form. The rewritten details are what both the child and the product store.
        val newDetails = if (dateTimeProductOption?.actualData != null) {
            ticketDetailResponsePair.first?.copy(
                    validFrom =  ISO8601Formatter.format(dateTimeProductOption.actualData!!)
            )
        } else {
            ticketDetailResponsePair.first
        }

        // A fixed product number, such as one preset from the blueprint, keeps its value.
        // Otherwise productID is written, or an empty string when it is missing.
        product.searchForProductOption<ProductNumberProductOption>("ProductNumber")?.let { opt ->
            if (!opt.isFixed) {
                val pId = ticketDetailResponsePair.first?.properties?.get("productID") ?: ""
                opt.actualData = pId
            }
        }

        // Calling copy on a null active child leaves it null, but mainTicketDetail is still set on
        // the next line.
        product.activeChildProduct = product.activeChildProduct?.copy(
                name = product.name,
                price = Price(newDetails?.priceBrutto ?: 0.0),
                ticketDetail = newDetails
        )
        product.mainTicketDetail = newDetails
        return null
    }

    // Adds a price level option unless PriceLevel is marked hidden, then appends the custom
    // options. A prefilled PriceLevel option is added as it is, in place of a new one.
    override fun generateConfigurableAndCustomProductOptions(
            blueprintObject: ParentProductBlueprint,
            blueprintListObject: JsonObject,
            prefilledProductOptions: Map<String, ProductOption<Any>>,
            isExternal: Boolean,
            areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {

        val finalProductOptionList = mutableListOf<ProductOption<*>>()

        if (blueprintListObject.contains("PriceLevel")) {
            val priceLevelObject = blueprintListObject["PriceLevel"] as? JsonObject
            // Hidden may be spelled with a capital or a lower-case h. A PriceLevel value that is
            // not an object counts as not hidden.
            val hidden = (priceLevelObject?.get("Hidden") ?: priceLevelObject?.get("hidden"))
                    ?.jsonPrimitive?.boolean ?: false
            if (!hidden) {
                // Each child contributes its last price level, with duplicates removed; children
                // ["1","2"] and ["2"] give only level 2. Nothing is preselected here, even when a
                // single level remains.
                val availablePriceLevel =
                        blueprintObject.childProducts.mapNotNull { childProduct ->
                            childProduct.priceLevels?.lastOrNull()
                        }.distinct().map { strLvl ->
                            PriceLevel(strLvl)
                        }
                // The new option follows areOptionsEnabled, but a prefilled one keeps its own
                // flag.
                val element = prefilledProductOptions["PriceLevel"]
                        ?: PriceLevelProductionOption(
                                availablePriceLevels = availablePriceLevel
                        ).also { pl ->
                            pl.isEnabled = areOptionsEnabled
                        }
                finalProductOptionList.add(element)
            }
        }

        finalProductOptionList.addAll(
                generateCustomProductOptions(
                        blueprintListObject,
                        prefilledProductOptions,
                        isExternal,
                        areOptionsEnabled
                )
        )
        return finalProductOptionList
    }


    // Builds options for RelationId, OriginStop, ValidFrom, ProductNumber and TicketHolder, in
    // that order. For each of these except ProductNumber, a prefilled option under the matching
    // key (RelationId, StartStop, DateTime, PassengerInfo) is used in place of a new one.
    override fun generateCustomProductOptions(
            blueprintListObject: JsonObject,
            prefilledProductOptions: Map<String, ProductOption<Any>>,
            isExternal: Boolean,
            areOptionsEnabled: Boolean
    ): List<ProductOption<*>> {

        val finalProductOptionList = mutableListOf<ProductOption<*>>()

        if (blueprintListObject.contains("RelationId")) {
            val relationObject = blueprintListObject["RelationId"] as? JsonObject
            val type = (relationObject?.get("Type") ?: relationObject?.get("type"))?.jsonPrimitive?.content
            val ticketType = (relationObject?.get("TicketType") ?: relationObject?.get("tickettype"))
                    ?.jsonPrimitive?.content
            val hidden = (relationObject?.get("Hidden") ?: relationObject?.get("hidden"))?.jsonPrimitive?.boolean
                    ?: false
            // Values must be a JSON array or absent; any other value makes the cast throw.
            // Capitalized keys win over lower-case ones.
            val values = (relationObject?.get("Values") ?: relationObject?.get("values")) as JsonArray?
            if (!hidden) {
                // Only the types "tickettype" and "value" produce an option; any other type adds
                // nothing.
                if (type == "tickettype") {
                    prefilledProductOptions.get("RelationId")?.let { opt ->
                        finalProductOptionList.add(opt)

                    } ?: run {
                        // A missing TicketType gives an empty type string. The new option is
                        // enabled whatever areOptionsEnabled says.
                        finalProductOptionList.add(
                                RelationIdTicketTypeProductionOption(
                                        type = ticketType ?: ""
                                ).also {
                                    it.isEnabled = true
                                }
                        )
                    }
                } else if (type == "value") {
                    // Each object in Values becomes a RelationArea of its Value and Name, and
                    // elements that are not objects are skipped. The first area is preselected
                    // only when the option is built new.
                    val availableRelationList = mutableListOf<RelationArea>()
                    values?.forEach { element ->
                        if (element is JsonObject) {
                            val key = element["Value"]?.jsonPrimitive?.content
                            val name = element["Name"]?.jsonPrimitive?.content
                            availableRelationList.add(RelationArea(key, name))
                        }
                    }
                    prefilledProductOptions.get("RelationId")?.let { opt ->
                        finalProductOptionList.add(opt)
                    } ?: run {
                        finalProductOptionList.add(
                                RelationIdValueProductionOption().also { rl ->
                                    rl.isEnabled = true
                                    rl.actualData = availableRelationList.firstOrNull()
                                    rl.availableDataList = availableRelationList
                                }
                        )
                    }
                }
            }
        }

        if (blueprintListObject.contains("OriginStop")) {
            // A JSON null gives a start stop option with no filter, unless a prefilled StartStop
            // exists.
            if (blueprintListObject["OriginStop"] is JsonNull) {
                prefilledProductOptions["StartStop"]?.let {
                    finalProductOptionList.add(it)
                } ?: run {
                    finalProductOptionList.add(
                            StartStopProductOption().also { it.isEnabled = areOptionsEnabled }
                    )
                }
            } else {
                val originStopObj = blueprintListObject["OriginStop"] as? JsonObject
                // a present stop object is only offered when it carries a "Hidden" flag that is not true
                if(originStopObj == null || (originStopObj.containsKey("Hidden") && originStopObj["Hidden"]?.jsonPrimitive?.boolean != true)) {
                    // The filtered option is built before the prefilled check. When a prefilled
                    // StartStop exists, it is added instead, and the filter is not applied to it.
                    val ssOption = StartStopProductOption().also { it.isEnabled = areOptionsEnabled }
                    val filter = originStopObj?.get("Filter") as? JsonObject
                    filter?.let { ssOption.filter = it.toStringMap() }
                    prefilledProductOptions["StartStop"]?.let {
                        finalProductOptionList.add(it)
                    } ?: run {
                        finalProductOptionList.add(ssOption)
                    }
                }
            }
        }

        if (blueprintListObject.contains("ValidFrom")) {
            // ValidFrom must be a JSON object; any other value makes this cast throw.
            val validFromObject = blueprintListObject["ValidFrom"] as JsonObject
            // Every "d" is removed from PreSale before parsing, so "30d" gives 30. Non-numeric
            // text gives null, and then no latest date is set.
            val preSale =
                    (if (validFromObject.containsKey("PreSale")) validFromObject["PreSale"]!!.jsonPrimitive.content.replace(
                            "d",
                            ""
                    ).toIntOrNull() else null)
            val type = (if (validFromObject.containsKey("Type")) validFromObject["Type"]!!.jsonPrimitive.content else null)
            // A prefilled DateTime wins. Otherwise, "date" fixes the time at 00:00, "month" asks
            // for month and year, and any other type gives a free date and time. Non-external
            // products get the current time as the earliest date and the current time advanced by
            // the PreSale value as the latest.
            val element = prefilledProductOptions.get("DateTime") ?: if (type == "date") {
                DateTimeProductOption.createFixedTime(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSale != null) DateTime().add(
                                preSale
                        ) else null
                ).also { it.isEnabled = areOptionsEnabled }
            } else if (type == "month") {
                DateTimeProductOption.createMonthAndYear(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSale != null) DateTime().add(
                                preSale
                        ) else null

                ).also { it.isEnabled = areOptionsEnabled }
            } else {
                DateTimeProductOption.createDateAndTime(
                        earliestDate = if (isExternal) null else DateTime(),
                        latestDate = if (!isExternal && preSale != null) DateTime().add(
                                preSale
                        ) else null
                ).also { it.isEnabled = areOptionsEnabled }
            }
            finalProductOptionList.add(element)
        }

        if (blueprintListObject.contains("ProductNumber")) {
            // A JSON null gives a visible, editable product number. A value gives a fixed option
            // preset with that text, and the fixed flag stops setUpActiveChildProduct from
            // overwriting it.
            if (blueprintListObject["ProductNumber"] is JsonNull) {
                finalProductOptionList.add(
                        ProductNumberProductOption(isVisible = true).also { it.isEnabled = areOptionsEnabled }
                )
            } else {
                val productNumberStr = blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                val element =
                        ProductNumberProductOption(
                                isFixed = true, isVisible = true,
                                initialData = productNumberStr
                        ).also {
                            it.isEnabled = areOptionsEnabled
                        }
                finalProductOptionList.add(element)
            }
        }

        if(blueprintListObject.contains("TicketHolder")) {
            // A new ticket holder option is enabled whatever areOptionsEnabled says.
            val element = prefilledProductOptions.get("PassengerInfo")
                    ?: PassengerInfoProductOption().also { it.isEnabled = true }
            finalProductOptionList.add(element)
        }

        return finalProductOptionList
    }

    // Matches the part of efaId before the first "-" against the efaIds of products with this
    // tariff key, so "A-B" finds product "A". An empty efaId gives null, and isDirectPurchase does
    // not change the lookup.
    override fun getOriginalProduct(
            productDataForm: ProductDataForm,
            originalTripResultsProductList: List<Product>,
            isDirectPurchase: Boolean
    ): Product? {
        val efaId = productDataForm.efaId
        val efaIdSplitArr = efaId.split("-")
        return if (efaId.isNotEmpty()) {
            originalTripResultsProductList.firstOrNull {
                it.efaId == efaIdSplitArr.first() && it.tariff.equals(
                        tariffKey,
                        true
                )
            }
        } else null
    }

    // Reports through the listener a copy of the parent in which each kept option is fixed to the
    // form's data, together with an active child built from the form. The child data are checked
    // first, then each option in turn. The first failed check reports its own error and ends the
    // method. Options of types not handled below are left out of the copy.
    override fun validateProductDataForm(
            productDataForm: ProductDataForm,
            originalTripResultsProductList: List<Product>,
            productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {
        val efaId = productDataForm.efaId
        val efaIdSplitArr = efaId.split("-")
        if (efaIdSplitArr.isNotEmpty()) {

            //check validate data
            if (!hasRequiredChildProductData(productDataForm, productFromProductDataFormListener)) {
                return
            }

            // The parent is found by the part of efaId before the first "-". No match reports
            // NoMatchingProduct through the run block at the end.
            originalTripResultsProductList.firstOrNull {
                it.efaId == efaIdSplitArr.first() && it.tariff.equals(
                        tariffKey,
                        true
                )
            }?.also { copiedProduct ->
                run {

                    //Set Product Options
                    val newPOList = mutableListOf<ProductOption<*>>()
                    // A failed option check returns from validateProductDataForm itself, because
                    // the return crosses only inline lambdas. The listener then holds only that
                    // check's error and never receives a product.
                    copiedProduct.allProductOptions().forEach { prOption ->
                        if (hasRequiredProductOptionData(
                                        prOption,
                                        productDataForm,
                                        productFromProductDataFormListener
                                )) {
                            when (prOption) {
                                is DateTimeProductOption -> {
                                    // The parsed validFrom becomes the initial data, the fixed
                                    // date, the fixed time and the selection, and the option is
                                    // marked fixed.
                                    val date = ISO8601Formatter.parse(productDataForm.validFrom)
                                    newPOList.add(
                                            prOption.copy(
                                                    type = DateTimeProductOption.Type.FIXED_DATE_TIME,
                                                    isFixed = true,
                                                    initialData = date,
                                                    fixedDate = date,
                                                    fixedTime = date,
                                                    actualData = date
                                            )
                                    )
                                }
                                is PriceLevelProductionOption -> {
                                    // The form's price level becomes the initial data, the only
                                    // available level and the selection, all fixed.
                                    val priceLevel = PriceLevel(productDataForm.priceLevel)
                                    val avLevel = PriceLevel(productDataForm.priceLevel)
                                    val copy = prOption.copy(
                                            availablePriceLevels = listOf(avLevel),
                                            initialData = priceLevel,
                                            isFixed = true
                                    )
                                    copy.actualData = priceLevel
                                    newPOList.add(copy)
                                }
                                is RelationIdValueProductionOption -> {
                                    // The area's name falls back to its id when the form gives no
                                    // name, so id "7" without a name gives RelationArea("7", "7").
                                    // The copy carries the area as initialData and as its only
                                    // available choice.
                                    val id = productDataForm.relationKeys?.firstOrNull()?.id
                                    val name = productDataForm.relationKeys?.firstOrNull()?.name ?: ""
                                    val rel = RelationArea(id ?: "", if(name.isEmpty()) id else name)
                                    val copy = prOption.copy(
                                            isFixed = true,
                                            initialData = rel
                                    )
                                    copy.availableDataList = listOf(rel)
                                    newPOList.add(copy)
                                }
                                is StartStopProductOption -> {
                                    val copy = prOption.copy(
                                            initialData = productDataForm.originStop,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.originStop
                                    newPOList.add(copy)
                                }
                                is EndStopProductOption -> {
                                    val copy = prOption.copy(
                                            initialData = productDataForm.destinationStop,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.destinationStop
                                    newPOList.add(copy)
                                }
                                is ProductNumberProductOption -> {
                                    // An empty product number in the form keeps the parent's
                                    // option as it is, without fixing it.
                                    if(productDataForm.productNumber.isNotEmpty()) {
                                        val copy = prOption.copy(
                                            isFixed = true, initialData = productDataForm.productNumber
                                        )
                                        copy.actualData = productDataForm.productNumber
                                        newPOList.add(copy)
                                    } else {
                                        newPOList.add(prOption)
                                    }
                                }
                                is OriginZoneIdProductOption -> {
                                    // Both the origin zone id and the origin zone name options
                                    // take originZone from the form; the target options below take
                                    // targetZone in the same way.
                                    val copy = prOption.copy(
                                            initialData = productDataForm.originZone,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.originZone
                                    newPOList.add(copy)
                                }
                                is OriginZoneNameProductOption -> {
                                    val copy = prOption.copy(
                                            initialData = productDataForm.originZone,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.originZone
                                    newPOList.add(copy)
                                }
                                is TargetZoneIdProductOption -> {
                                    val copy = prOption.copy(
                                            initialData = productDataForm.targetZone,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.targetZone
                                    newPOList.add(copy)
                                }
                                is TargetZoneNameProductOption -> {
                                    val copy = prOption.copy(
                                            initialData = productDataForm.targetZone,
                                            isFixed = true
                                    )
                                    copy.actualData = productDataForm.targetZone
                                    newPOList.add(copy)
                                }
                                is PassengerInfoProductOption -> {
                                    newPOList.add(
                                            prOption.copy()
                                    )
                                }
                                is AreaChoiceProductOption -> {
                                    newPOList.add(
                                            prOption.copy()
                                    )
                                }
                            }
                        } else {
                            return
                        }
                    }

                    val areaNumber = productDataForm.areaNumber
                    // A null or empty ticketName falls back to the parent's name.
                    val ticketName = if(productDataForm.ticketName.isNullOrEmpty()) {
                        copiedProduct.name
                    } else {
                        productDataForm.ticketName!!
                    }

                    //Set new Child Product
                    val newChildProduct =  ChildProduct(
                            efaId = efaId,
                            description = copiedProduct.description,
                            name = ticketName,
                            shortDescription = copiedProduct.shortDescription,
                            priceLevels =  listOf(productDataForm.priceLevel),
                            price = Price(productDataForm.price),
                            areaNumber = areaNumber,
                            numberOfPassenger = productDataForm.passengerCount,
                            useQuota = productDataForm.useQuota
                    )

                    // The copy keeps the parent's childProducts and drops its custom required and
                    // optional options.
                    productFromProductDataFormListener?.invoke(
                            copiedProduct.copy(
                                    configurableOptions = newPOList,
                                    customRequiredOptions = emptyList(),
                                    customOptionalOptions = emptyList(),
                                    activeChildProduct = newChildProduct
                            ),
                            null
                    )
                }
            }?: run {
                productFromProductDataFormListener?.invoke(
                        null,
                        ProductDataFormError(
                                ProductDataFormErrorCodes.NoMatchingProduct.code,
                                "There isn't a matching product"
                        )
                )
            }

        } else {
            productFromProductDataFormListener?.invoke(
                    null,
                    ProductDataFormError(
                            ProductDataFormErrorCodes.NotValidEfaId.code,
                            "Efa id is not valid"
                    )
            )
        }

    }

    // Rebuilds a product for a past ticket. It copies the matching parent's options, fixes the
    // price level to the ticket's, and, for a purchased ticket, restores the origin stop and the
    // passenger count. No backend call is made.
    override suspend fun repurchaseProductFromMyTicket(
            myTicket: MyTicket,
            originalProductList: List<Product>,
            efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        val product = originalProductList.firstOrNull {
            it.efaId == myTicket.ticketClass && it.tariff.equals(
                    tariffKey,
                    true
            )
        } ?: run {
            return Pair(null,
                        ProductDataFormError(
                                ProductDataFormErrorCodes.NoMatchingProduct.code,
                                "There isn't a matching product"
                        )
            )
        }
        //Set Product Options
        val newPOList = mutableListOf<ProductOption<*>>()
        product.allProductOptions().forEach { prOption ->
            when (prOption) {
                is DateTimeProductOption -> {
                    newPOList.add(
                            prOption.copy()
                    )
                }
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(myTicket.priceLevel)
                    val copy = prOption.copy(
                            availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel))
                    )
                    copy.actualData = priceLevel
                    newPOList.add(copy)
                }
                is RelationIdValueProductionOption -> {
                    val copy = prOption.copy()
                    // The copied option's current selection becomes its only available choice.
                    copy.availableDataList = listOf(copy.actualData!!) //should not be null here
                    newPOList.add(copy)
                }
                is RouteAreasProductOption -> {
                    newPOList.add(
                            prOption.copy()
                    )
                }
                is PassengerInfoProductOption -> {
                    newPOList.add(
                            prOption.copy()
                    )
                }
                is ProductNumberProductOption -> {
                    newPOList.add(
                            prOption.copy()
                    )
                }
                is StartStopProductOption -> {
                    // Tickets that are not PurchasedMyTicket get an empty stop id and name instead
                    // of keeping the copied stop.
                    val originId = if(myTicket is PurchasedMyTicket) myTicket.origin else ""
                    val originName = if(myTicket is PurchasedMyTicket) myTicket.originName else ""
                    val copy = prOption.copy()
                    copy.actualData = TicketStop(originId, originName)
                    newPOList.add(copy)

                }
                is PassengerCountProductOption -> {
                    // the last digit of the ticket id holds the passenger count
                    val passengerCount: Int? = if(myTicket is PurchasedMyTicket) {
                        // A ticket id ending in "3" gives '3' - '0' = 3. An empty ticket id makes
                        // the index -1 and throws.
                        myTicket.ticketId[myTicket.ticketId.length - 1] - '0'
                    } else null
                    val copy = prOption.copy()
                    copy.actualData = passengerCount
                    newPOList.add(copy)
                }
            }
        }

        return Pair (
                product.copy(
                        configurableOptions = newPOList,
                        customRequiredOptions = emptyList(),
                        customOptionalOptions = emptyList()
                ),
                null
        )

    }

    private fun hasRequiredProductOptionData(
            prOption: ProductOption<*>,
            productDataForm: ProductDataForm,
            productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // Only date, price level and ticket-type relation options need form data; every other type
        // passes.
        when (prOption) {
            is DateTimeProductOption -> {
                val hasValidFromDate = productDataForm.validFrom.length > 0
                if(!hasValidFromDate) {
                    productFromProductDataFormListener?.invoke(
                            null,
                            ProductDataFormError(
                                    ProductDataFormErrorCodes.EmptyValidFromDate.code,
                                    "ValidFrom date is empty"
                            )
                    )
                }
                return hasValidFromDate
            }
            is PriceLevelProductionOption -> {
                val hasPriceLevel = productDataForm.priceLevel.length > 0
                if(!hasPriceLevel) {
                    productFromProductDataFormListener?.invoke(
                            null,
                            ProductDataFormError(
                                    ProductDataFormErrorCodes.EmptyPriceLevel.code,
                                    "PriceLevel is empty"
                            )
                    )
                }
                return hasPriceLevel
            }
            is RelationIdTicketTypeProductionOption -> {
                println("RelationKeys:${productDataForm.relationKeys}")
                val hasRelationKeys =
                        productDataForm.relationKeys?.firstOrNull()?.areas?.isNotEmpty() ?: false
                if(!hasRelationKeys) {
                    productFromProductDataFormListener?.invoke(
                            null,
                            ProductDataFormError(
                                    ProductDataFormErrorCodes.EmptyRelationArea.code,
                                    "RelationArea is empty"
                            )
                    )
                }
                return hasRelationKeys
            }
        }
        return true
    }

    private fun hasRequiredChildProductData(
            productDataForm: ProductDataForm,
            productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
        // An empty area number is checked before the use quota, so only the first failure is
        // reported.
        if (productDataForm.areaNumber.isEmpty()) {
            productFromProductDataFormListener?.invoke(
                    null,
                    ProductDataFormError(
                            ProductDataFormErrorCodes.EmptyAreaNumber.code,
                            "AreaNumber is empty"
                    )
            )
            return false
        }
        if(productDataForm.useQuota < 1) {
            productFromProductDataFormListener?.invoke(
                    null,
                    ProductDataFormError(
                            ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                            "Use quota cannot be less than 1"
                    )
            )
            return false
        }
        return true
    }

    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?
    ) {
        if (creditTicket.ticketId.isEmpty()) {
            productFromCreditMyTicket?.invoke(
                    null,
                    ProductDataFormError(
                            ProductDataFormErrorCodes.NotValidEfaId.code,
                            "Efa id is not valid"
                    )
            )
            return
        }
        // The parent is matched by ticketClass, although the emptiness check above tested
        // ticketId.
        val product = originalProductList.firstOrNull {
            it.efaId == creditTicket.ticketClass && it.tariff.equals(
                    tariffKey,
                    true
            )
        } ?: run {
            productFromCreditMyTicket?.invoke(
                    null,
                    ProductDataFormError(
                            ProductDataFormErrorCodes.NoMatchingProduct.code,
                            "There isn't a matching product"
                    )
            )
            return
        }
        //Set Product Options
        val newPOList = mutableListOf<ProductOption<*>>()
        product.allProductOptions().forEach { prOption ->
            when (prOption) {
                is DateTimeProductOption -> newPOList.add(prOption.copy())
                is PriceLevelProductionOption -> {
                    // The credit ticket's price level becomes the only available level and the
                    // selection. The other listed options are copied unchanged, and options of any
                    // other type are dropped.
                    val copy = prOption.copy(
                            availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel))
                    )
                    copy.actualData = PriceLevel(creditTicket.priceLevel)
                    newPOList.add(copy)
                }
                is RelationIdValueProductionOption -> newPOList.add(prOption.copy())
                is RouteAreasProductOption -> newPOList.add(prOption.copy())
                is PassengerInfoProductOption -> newPOList.add(prOption.copy())
                is ProductNumberProductOption -> newPOList.add(prOption.copy())
                is StartStopProductOption -> newPOList.add(prOption.copy())
            }
        }

        productFromCreditMyTicket?.invoke(
                product.copy(
                        configurableOptions = newPOList,
                        customRequiredOptions = emptyList(),
                        customOptionalOptions = emptyList()
                ),
                null
        )
    }
}
