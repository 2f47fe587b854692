/*
 * Implements the tariff rules for products whose tariff matches the key "AAC". It builds product
 * options from blueprint JSON, fills them with EFA backend data during a direct purchase, and
 * rebuilds products from data forms, credit tickets and purchased tickets. For a direct purchase,
 * validateProduct first picks the selected child by price level. It then resolves the RelationId
 * option either as a stop zone (a stop lookup followed by ticket details) or as a tariff area (an
 * origin list, then a destination list). Options are found by type name through
 * searchForProductOption and changed in place, so each step reads what an earlier step wrote. The
 * rebuild methods make no backend calls and report through a listener or a returned pair.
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
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RelationIdTariffAreaProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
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
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.searchForProductOption
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

private val logger: Logger = Logging.logger("TariffValidator")

class AVVTariffValidator : TariffValidator() {
    // Product lookups compare this key with Product.tariff while ignoring case, so a product
    // tariff of "aac" matches as well.
    override val tariffKey: String = "AAC"

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): BelteriaError? {
        // Only a direct purchase triggers the selection and the backend lookups; any other call
        // returns null without touching the product. For a direct purchase, efaBackend must be
        // non-null, or the !! below throws NullPointerException.
        if (isDirectPurchase) {
            setSelectedChild(product)
            // Selection runs first so that a changed price level can clear the tariff-area option
            // before the relation lookups below refill it.
            return setUpRelationIdProductOption(product, efaBackend!!)
        }

        return null
    }

    // Keeps product.selectedChild consistent with the chosen price level. When a price level
    // option exists and the current child does not list its value, any tariff-area selection and
    // lists are cleared, because they belonged to the old choice. The first child listing the
    // value then becomes selected, or null when none does. Example: children A ["1"] and B ["2"],
    // A selected, price level "2": the tariff area is cleared and B is selected. If the current
    // child already matches, the early return skips the single-child rule below.
    private fun setSelectedChild(product: Product) {
        (searchForProductOption(product, "PriceLevel") as PriceLevelProductionOption?)
            ?.let { priceLevelOption ->
                val priceLevelOptionActualDataValue = priceLevelOption.actualData?.value
                // The `!= true` test also treats a missing selected child or null price levels as
                // a mismatch, so an empty selection is always re-derived.
                if (product.selectedChild?.priceLevels?.contains(priceLevelOptionActualDataValue) != true) {
                    searchForProductOption(product, "RelationId")?.let {
                        // Only the tariff-area subtype holds origin and destination lists tied to
                        // the previous choice; a stop-zone option is left as it is.
                        if (it.optionSubType == "TariffArea") {
                            (it as RelationIdTariffAreaProductOption).let { tariffAreaPO ->
                                tariffAreaPO.actualData = null
                                tariffAreaPO.availableDestinationDataList = emptyList()
                                tariffAreaPO.availableOriginDataList = emptyList()
                            }
                        }
                    }

                    // The filter compares the price level option's value, which may be null. A
                    // null value matches only children whose list contains null.
                    val filteredByPriceLevel =
                        product.childProducts.filter { priceLevelOptionActualDataValue in it.priceLevels }
                    product.selectedChild = filteredByPriceLevel.firstOrNull()
                } else {
                    // the selected child already matches the chosen price level
                    return
                }
            }
        logger.debug {
            "set selectedchild called"
        }
        // A product with exactly one child gets that child. This also replaces a null chosen above
        // when the price level matched nothing. The line is reached both when the product has no
        // price level option and after a mismatch.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    // Fills the RelationId-dependent options for a direct purchase in up to three stages. The
    // first stage is either a stop-zone branch or a tariff-area branch, chosen by the RelationId
    // option's subtype. The last stage runs only when a RelationId option of subtype Value is
    // found. Returns the first backend error, a TicketingError for an invalid stop or combination,
    // or null. An early null also means the inputs are still incomplete, not that anything failed.
    private suspend fun setUpRelationIdProductOption(
        product: Product,
        efaBackend: EFA
    ): BelteriaError? {
        // Each lookup gives null when the product has no option of that type, and the nullable
        // casts let a missing option disable only the branch that needs it. An option of an
        // unexpected class would make its cast throw.
        val priceLevelOption =
            searchForProductOption(
                product,
                "PriceLevel"
            ) as PriceLevelProductionOption?
        val productNumberOption =
            searchForProductOption(
                product,
                "ProductNumber"
            ) as ProductNumberProductOption?
        val startStopProductOption =
            searchForProductOption(
                product,
                "StartStop"
            ) as StartStopProductOption?
        val dateTimeOption =
            searchForProductOption(
                product,
                "DateTime"
            ) as DateTimeProductOption?
        val targetZoneOption =
            searchForProductOption(
                product,
                "TargetZoneId"
            ) as TargetZoneIdProductOption?
        val relationIdOption =
            searchForProductOption(
                product,
                "RelationId"
            )

        // The stop-zone branch needs a start stop, a date, a price level and a RelationId option
        // of subtype StopZone. The cast just below relies on that subtype check.
        if (startStopProductOption != null &&
            dateTimeOption != null &&
            relationIdOption != null &&
            relationIdOption.optionSubType == "StopZone" &&
            priceLevelOption != null
        ) {
            (relationIdOption as RelationIdStopZoneProductionOption).let { outputOption ->
                val priceLevel = priceLevelOption.actualData?.value
                val stopId = startStopProductOption.actualData?.id
                val orderDateTime = dateTimeOption.actualData
                // isNullOrBlank covers both missing and empty selections. Returning null here is
                // not an error: nothing is requested until all three inputs are present.
                if (priceLevel.isNullOrBlank() || stopId.isNullOrBlank() || orderDateTime == null) {
                    // not all required options selected
                    return null
                }

                // A new request is made only when the price level, stop or time differ from those
                // cached on the option, or when no zones are cached yet. For example, changing
                // only the date triggers a fresh request, while revalidating with identical input
                // returns null at the else branch.
                if (outputOption.priceLevel != priceLevel || outputOption.stopId != stopId ||
                    outputOption.requestedTime != orderDateTime || outputOption.availableDataList.isEmpty()
                ) {
                    // The provider returns a result and error pair. A non-null error ends the
                    // method at once and leaves the option's cache as it was.
                    val (stopZoneDetails, stopZoneDetailsError) =
                        DefaultTicketingEfaNetworkProvider(efaBackend).requestStopZone(
                            priceLevel,
                            stopId,
                            orderDateTime
                        )

                    stopZoneDetailsError?.let {
                        return it
                    }

                    // Only zones whose tariffAuthority equals product.tariff, ignoring case, are
                    // kept. A non-empty list is cached together with the inputs that produced it,
                    // and its first zone becomes the selection. An empty list returns
                    // NotValidStop. A null stopZoneDetails leaves childFromStopZone null, which
                    // ends in NotValidCombination below.
                    val childFromStopZone =
                        stopZoneDetails?.filter { it.tariffAuthority.equals(product.tariff, true) }
                            ?.let {
                                if (it.isNotEmpty()) {
                                    outputOption.availableDataList = it
                                    outputOption.priceLevel = priceLevel
                                    outputOption.stopId = stopId
                                    outputOption.requestedTime = orderDateTime
                                    outputOption.actualData = it.first()
                                    // return@let makes the derived child the value of the whole
                                    // let expression; the child comes from the price level option,
                                    // not from the zones.
                                    return@let getChildProductFromPriceLevel(product)
                                } else {
                                    return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                                }
                            }

                    // A null child means the price level matched no child or several children, or
                    // the zone response was null; each of these ends as NotValidCombination.
                    val selectedChildFromStopZone = childFromStopZone
                        ?: return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")

                    // Ticket details are requested for the derived child's efaId at the option's
                    // orderDateTime, or at the current time when that is null.
                    val (ticketDetail, ticketDetailError) =
                        DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                            tariff = product.tariff ?: "",
                            ticketId = selectedChildFromStopZone.efaId,
                            dateTime = dateTimeOption.orderDateTime ?: DateTime()
                        )
                    ticketDetailError?.let {
                        return it
                    }

                    // The productID property of the details becomes the product number, or an
                    // empty string when it is absent. Nothing is written when ticketDetail is null
                    // or the product has no ProductNumber option.
                    ticketDetail?.let {
                        productNumberOption?.actualData = it.properties?.get("productID") ?: ""
                    }
                } else {
                    // the stop zones for the current selection are already loaded
                    return null
                }
            }
        } else if (dateTimeOption != null && relationIdOption != null && relationIdOption.optionSubType == "TariffArea" && priceLevelOption != null) {
            val priceLevel = priceLevelOption.actualData?.value
            val orderDateTime = dateTimeOption.actualData
            // Same rule as in the stop-zone branch: without a price level or a date, null is
            // returned before any request is made.
            if (priceLevel.isNullOrBlank() || orderDateTime == null) {
                return null
            }

            val outputOption = relationIdOption as RelationIdTariffAreaProductOption

            // A TargetZoneId option on the product switches on the destination stage. This method
            // only ever sets the flag to true, so the flag stays on for later calls.
            val targetZoneId = targetZoneOption != null
            if (targetZoneId) {
                logger.debug {
                    "DestinationZoneOption found. set destinationenabled"
                }
                outputOption.isDestinationEnabled = true
            }

            logger.debug {
                "request origin selection list"
            }

            // Origin areas are requested for the parent product's efaId at the chosen price level
            // and date. product.tariff must be non-null here, or the !! throws.
            val (areaNumberDetails, areaNumberDetailsError) =
                DefaultTicketingEfaNetworkProvider(efaBackend).requestTariffArea(
                    tariff = product.tariff!!,
                    dateTime = orderDateTime,
                    ticketID = product.efaId,
                    priceLevel = priceLevel
                )
            areaNumberDetailsError?.let {
                return it
            }

            areaNumberDetails?.let {
                // Each detail supplies one origin choice: the first area of its first relation
                // key. A detail with null relationKeys or areas throws at the !!, and an empty
                // list throws NoSuchElementException.
                outputOption.availableOriginDataList = it.map { detail ->
                    // first RelationArea of the first relation key
                    detail.relationKeys!!.first().areas!!.first()
                }
                // actualData holds the selection as a list. Index 0 is the origin and index 1,
                // when present, is the destination; only index 0 is compared against the new
                // origin list.
                if (outputOption.actualData != null && outputOption.actualData!!.isNotEmpty()) {
                    // reset the selection when the selected origin zone is no longer available
                    if (!outputOption.availableOriginDataList.contains(outputOption.actualData!![0])) {
                        logger.debug {
                            "resetting set origin and destination zones"
                        }
                        outputOption.actualData = null
                    }
                }
            }

            // The rest runs only when an origin is selected, either kept from before or newly
            // chosen. A reset just above skips it.
            if (!outputOption.actualData.isNullOrEmpty()) {
                if (outputOption.isDestinationEnabled) {
                    logger.debug {
                        "request destination selection list"
                    }

                    // The destination request is the origin request plus the selected origin's id,
                    // so the destination choices depend on which origin is selected.
                    val (areaNumberDestinationDetails, areaNumberDestinationDetailsError) =
                        DefaultTicketingEfaNetworkProvider(efaBackend).requestTariffArea(
                            product.tariff!!,
                            orderDateTime,
                            product.efaId,
                            priceLevel,
                            outputOption.actualData?.firstOrNull()?.id
                        )
                    areaNumberDestinationDetailsError?.let {
                        return it
                    }

                    areaNumberDestinationDetails?.let {
                        // Destination choices take the last area of each detail's first relation
                        // key, where origins took the first. A key with a single area therefore
                        // supplies the same area for both.
                        outputOption.availableDestinationDataList = it.map { detail ->
                            // last RelationArea of the first relation key
                            detail.relationKeys!!.first().areas!!.last()
                        }

                        outputOption.actualData?.let { currentData ->
                            if (currentData.size > 1) {
                                // keep only the origin zone when the selected destination zone is no longer available
                                if (!outputOption.availableDestinationDataList.contains(currentData[1])) {
                                    logger.debug {
                                        "resetting destination zone"
                                    }
                                    // Replacing the list with the origin alone removes index 1, so
                                    // the destination fill below is skipped.
                                    outputOption.actualData = mutableListOf(currentData[0])
                                }
                            }
                        }
                    }
                }

                logger.debug { "trying to fill up zones" }

                // Fill ORIGIN information
                val originZoneNameOption = searchForProductOption(
                    product,
                    "OriginZoneName"
                ) as OriginZoneNameProductOption?
                val originZoneIdOption = searchForProductOption(
                    product,
                    "OriginZoneId"
                ) as OriginZoneIdProductOption?

                originZoneNameOption?.actualData = outputOption.actualData!![0].name
                // The origin name and id options mirror index 0 of the selection. Each is written
                // only when the product has that option; the !! assumes a non-empty selection,
                // which the check above ensures.
                originZoneIdOption?.actualData = outputOption.actualData!![0].id

                // Fill DESTINATION information
                if (outputOption.isDestinationEnabled && outputOption.actualData!!.size > 1) {

                    val targetZoneNameOption = searchForProductOption(
                        product,
                        "TargetZoneName"
                    ) as TargetZoneNameProductOption?
                    val targetZoneIdOption = searchForProductOption(
                        product,
                        "TargetZoneId"
                    ) as TargetZoneIdProductOption?

                    targetZoneNameOption?.actualData = outputOption.actualData!![1].name
                    // The target zone name and id mirror index 1. This is reached only when the
                    // destination is enabled and a second entry exists.
                    targetZoneIdOption?.actualData = outputOption.actualData!![1].id
                }
            }
        }

        // VALUE
        val relationIdOutputProductOption =
            searchForProductOption(
                product,
                "RelationId",
                "Value"
            ) as RelationIdValueProductionOption?
                ?: return null

        // This stage is reached after either branch finishes without returning, or when neither
        // branch applies. Unlike the stop-zone branch, it requests details for the parent's efaId
        // rather than a child's, at the date option's orderDateTime or the current time.
        val ticketDetailsResponsePair =
            DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                tariff = product.tariff ?: "",
                ticketId = product.efaId,
                dateTime = dateTimeOption?.orderDateTime ?: DateTime()
            )
        logger.debug { "setUpRelationIdProductOption ticketDetailResponsePair: $ticketDetailsResponsePair" }
        val (ticketDetail, ticketDetailError) = ticketDetailsResponsePair
        ticketDetailError?.let {
            return ticketDetailError
        }

        ticketDetail?.let {
            productNumberOption?.actualData = it.properties?.get("productID") ?: ""
        }

        val originZoneNameOption = searchForProductOption(
            product,
            "OriginZoneName"
        ) as OriginZoneNameProductOption?
        val originZoneIdOption = searchForProductOption(
            product,
            "OriginZoneId"
        ) as OriginZoneIdProductOption?

        originZoneNameOption?.actualData = relationIdOutputProductOption.actualData?.name
        // The Value selection overwrites any origin zone name and id written earlier by the
        // tariff-area branch.
        originZoneIdOption?.actualData = relationIdOutputProductOption.actualData?.id

        // The active child is replaced with one built from the parent's efaId and name. Its area
        // number is the selected value's id, or an empty string when nothing is selected.
        product.activeChildProduct =
            ChildProduct(
                efaId = product.efaId,
                name = product.name,
                areaNumber = relationIdOutputProductOption.actualData?.id ?: ""
            )

        return null
    }

    // Returns the one child whose price levels contain the selected price level value, or null
    // when none or several do. Example with three children listing ["1"], ["2"] and ["2"]: a
    // selection of "2" gives two matches and returns null, while "1" returns the first child.
    private fun getChildProductFromPriceLevel(product: Product): ChildProduct? {
        val priceLevelOption = searchForProductOption(
            product,
            "PriceLevel"
        ) as PriceLevelProductionOption?
        val selectedChildByFilteringPriceLevel = mutableListOf<ChildProduct>()

        val matchChildrenByPriceLevel = product.childProducts.filter { child ->
            priceLevelOption?.actualData?.value in child.priceLevels
        }

        if (selectedChildByFilteringPriceLevel.isEmpty()
            && product.childProducts.size > 1
        ) {
            selectedChildByFilteringPriceLevel.addAll(matchChildrenByPriceLevel)
        }

        return if (selectedChildByFilteringPriceLevel.size > 1
            || selectedChildByFilteringPriceLevel.isEmpty()
        ) {
            null
        } else {
            selectedChildByFilteringPriceLevel.first()
        }
    }

    // Fetches ticket details for the child that should become active and stores it, with price,
    // details and area number, on product.activeChildProduct, and stores the details on
    // product.mainTicketDetail. For a direct purchase with a price level option, the child is
    // derived from the price level; otherwise the current active child is refreshed.
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?
    ): BelteriaError? {
        val dateTimeOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "DateTime"
            ) as DateTimeProductOption?
        val priceLevelOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "PriceLevel"
            ) as PriceLevelProductionOption?
        val relationIdOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "RelationId"
            )
        val relationIdValueProductionOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "RelationId",
                relationIdSubType = "Value"
            ) as RelationIdValueProductionOption?
        val relationIdTariffAreaProductOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "RelationId",
                relationIdSubType = "TariffArea"
            ) as RelationIdTariffAreaProductOption?
        val passengerCountProductOption =
            searchForProductOption(
                originalProduct = product,
                productOptionType = "PassengerCount"
            ) as PassengerCountProductOption?

        val productNumberOption =
            searchForProductOption(
                product,
                "ProductNumber"
            ) as ProductNumberProductOption?

        val filteredChildProduct = if (isDirectPurchase && priceLevelOption != null) {
            getChildProductFromPriceLevel(product)
        } else {
            null
        }

        // A direct purchase whose price level yields no single child fails with
        // NotValidCombination before any request is made.
        if (isDirectPurchase && filteredChildProduct == null && priceLevelOption != null) {
            return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
        }

        // Outside a direct purchase the details are always fetched again. In a direct purchase
        // they are fetched only when the derived child's efaId differs from the active child's.
        // Without a price level option, filteredChildProduct is null, so the request happens only
        // when an active child with a non-null efaId exists.
        if (!isDirectPurchase ||
            product.activeChildProduct?.efaId != filteredChildProduct?.efaId
        ) {
            // childProduct must be non-null at the request below. Outside a direct purchase, or
            // without a price level option, this means an active child must already exist;
            // efaBackend must be non-null as well.
            val childProduct =
                if (isDirectPurchase && priceLevelOption != null) {
                    filteredChildProduct
                } else {
                    product.activeChildProduct
                }
            val (ticketDetail, ticketDetailError) =
                DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(
                    tariff = product.tariff ?: "",
                    ticketId = childProduct!!.efaId ?: "",
                    dateTime = dateTimeOption?.orderDateTime ?: DateTime()
                )
            ticketDetailError?.let {
                return ticketDetailError
            }

            ticketDetail?.let {
                productNumberOption?.actualData = it.properties?.get("productID") ?: ""
            }
            // For a direct purchase, the area number comes from the last entry of the tariff-area
            // selection, which is the destination when one is chosen and the origin otherwise.
            // Without tariff-area data it comes from the Value option. Outside a direct purchase,
            // the child keeps its own area number. Example: a tariff-area selection [origin 10,
            // destination 20] gives 20.
            val areaNumber =
                if (isDirectPurchase) {
                    if (relationIdTariffAreaProductOption != null &&
                        !relationIdTariffAreaProductOption.actualData.isNullOrEmpty()
                    ) {
                        relationIdTariffAreaProductOption.actualData?.last()!!.id
                    } else {
                        relationIdValueProductionOption?.actualData?.id
                    }
                } else {
                    childProduct.areaNumber
                }

            logger.debug("ActiveChild") {
                "areaNumber: $areaNumber"
            }
            // A missing priceBrutto is stored as price 0.0. The copy keeps the child's other
            // fields and replaces its price, details and area number.
            val activeChildProduct = childProduct.copy(
                price = Price(ticketDetail?.priceBrutto ?: 0.0),
                ticketDetail = ticketDetail,
                areaNumber = areaNumber
            )
            product.mainTicketDetail = ticketDetail
            product.activeChildProduct = activeChildProduct
        }

        return null
    }

    // Builds the price level and passenger count options from the blueprint's children, then
    // appends the custom options built from the same blueprint JSON. This method builds its own
    // two options new and only passes prefilledProductOptions on to the custom options.
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean

    ): MutableList<ProductOption<*>> {
        val list = mutableListOf<ProductOption<*>>()

        // Price levels are offered only when the blueprint contains the PriceLevel key and at
        // least one child lists a non-empty set of price levels.
        val blueprintContainsPriceLevels =
            blueprintObject.childProducts.any { child -> !child.priceLevels.isNullOrEmpty() }

        // Price level
        if (blueprintListObject.containsKey("PriceLevel") && blueprintContainsPriceLevels) {
            // Each child contributes only its last price level, and duplicates are removed in
            // first-seen order. Example: children ["1","2"], ["2"] and ["3"] give levels 2 and 3;
            // level 1 is not offered.
            val priceLevels = blueprintObject.childProducts.mapNotNull { child ->
                child.priceLevels?.lastOrNull()
            }.distinct().map { PriceLevel(it) }

            list.add(
                PriceLevelProductionOption(
                    availablePriceLevels = priceLevels
                ).also {
                    // A single available level is preselected. With several levels the selection
                    // stays null until one is chosen.
                    it.actualData = if (priceLevels.size == 1) priceLevels.firstOrNull() else null
                }
            )
        }

        // Passenger count
        if (blueprintListObject.containsKey("Persons")) {
            // Each child contributes its first persons entry. The distinct values are sorted
            // ascending, so entries 2, 1 and 2 give [1, 2]. A child with an empty persons list
            // makes first() throw NoSuchElementException.
            val persons = blueprintObject.childProducts.mapNotNull { child ->
                child.persons?.first()
            }.distinct().sorted()

            list.add(
                PassengerCountProductOption(
                    availableNumberOfPassengers = persons
                ).also {
                    // As with price levels, a single passenger count is preselected.
                    it.actualData = if (persons.size == 1) persons.firstOrNull() else null
                }
            )
        }

        val userDefinedProductOptions = generateCustomProductOptions(
            blueprintListObject = blueprintListObject,
            prefilledProductOptions = prefilledProductOptions,
            isExternal = isExternal,
            areOptionsEnabled = areOptionsEnabled
        )
        list.addAll(userDefinedProductOptions)

        return list
    }

    // Turns keys of the blueprint JSON object into options, appended in a fixed order:
    // authorization, start stop, validity date, relation id, origin and destination zones, product
    // number, then ticket holder. A key that is absent adds nothing. areOptionsEnabled affects
    // only the start stop, date and ticket holder options; the other options set their enabled
    // flag themselves.
    override fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>>,
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): MutableList<ProductOption<*>> {
        val list = mutableListOf<ProductOption<*>>()

        // Authorization permission
        if (blueprintListObject.containsKey("AuthorizationRequired") &&
            blueprintListObject.getValue("AuthorizationRequired").jsonPrimitive.boolean
        ) {
            // The authorization option is added only when AuthorizationRequired is present and
            // true; a value that is not a JSON boolean makes the boolean accessor throw.
            list.add(AuthorizationPermissionProductionOption())
        }

        // StartEnd Stop
        if (blueprintListObject.containsKey("OriginStop")) {
            // A JSON null for OriginStop gives a start stop option with no filter.
            if (blueprintListObject["OriginStop"] is JsonNull) {
                list.add(
                    StartStopProductOption().also { it.isEnabled = areOptionsEnabled }
                )
            } else {
                val startEndStopObject =
                    blueprintListObject["OriginStop"] as? JsonObject
                // a stop object without a Hidden flag is skipped as well
                val isHidden =
                    startEndStopObject != null &&
                        (!startEndStopObject.containsKey("Hidden") ||
                            startEndStopObject["Hidden"]?.jsonPrimitive?.boolean == true)
                // A value that is not a JSON object leaves startEndStopObject null. That case
                // counts as not hidden and gives an option without a filter.
                if (!isHidden) {
                    list.add(
                        StartStopProductOption().also { option ->
                            option.isEnabled = areOptionsEnabled
                            (startEndStopObject?.get("Filter") as? JsonObject)?.let {
                                // The Filter object is turned into a string map through
                                // toStringMap and kept on the option.
                                option.filter = it.toStringMap()
                            }
                        }
                    )
                }
            }
        }

        // Valid From
        if (blueprintListObject.containsKey("ValidFrom")) {
            // ValidFrom must be a JSON object; any other value makes this cast throw.
            val validFromObject = (
                blueprintListObject["ValidFrom"]
                    as JsonObject
                )
            // PreSale is read as a day count after every "d" is removed, so "14d" gives 14. Text
            // that is still not an integer gives null, which means no latest date is set.
            val preSale = if (validFromObject.containsKey("PreSale")) {
                validFromObject["PreSale"]!!.jsonPrimitive.content
                    .replace("d", "").toIntOrNull()
            } else {
                null
            }
            val type = if (validFromObject.containsKey("Type")) {
                validFromObject["Type"]!!.jsonPrimitive.content
            } else {
                null
            }

            // The type picks the factory: "date" gives a date with the time fixed at 00:00,
            // "month" a month and year, and anything else, including a missing type, a free date
            // and time. External products get neither bound. Other products get the current time
            // as the earliest date and the current time plus PreSale days as the latest.
            list.add(
                when (type) {
                    "date" -> DateTimeProductOption.createFixedTime(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        earliestDate = isExternal.takeIf { it != true }?.let { DateTime() },
                        latestDate = preSale?.takeIf { isExternal != true }?.let {
                            DateTime().add(days = it)
                        }
                    )

                    "month" -> DateTimeProductOption.createMonthAndYear(
                        fixedTime = DateTime(hour = 0, minute = 0),
                        earliestDate = isExternal.takeIf { it != true }?.let { DateTime() },
                        latestDate = preSale?.takeIf { isExternal != true }?.let {
                            DateTime().add(days = it)
                        }
                    )

                    else -> DateTimeProductOption.createDateAndTime(
                        earliestDate = isExternal.takeIf { it != true }?.let { DateTime() },
                        latestDate = preSale?.takeIf { isExternal != true }?.let {
                            DateTime().add(days = it)
                        }
                    )
                }.also { it.isEnabled = areOptionsEnabled }
            )
        }

        // Every RelationId field is looked up in capitalized form first and lower-case form
        // second, so the capitalized one wins when both exist.
        if (blueprintListObject.containsKey("RelationId")) {
            val relationIdObject = blueprintListObject["RelationId"]
                as? JsonObject

            val type = (relationIdObject?.get("Type") ?: relationIdObject?.get("type"))
                ?.jsonPrimitive?.content
            val tickettype = (relationIdObject?.get("TicketType") ?: relationIdObject?.get("tickettype"))
                ?.jsonPrimitive?.content
            val isHidden = (relationIdObject?.get("Hidden") ?: relationIdObject?.get("hidden"))
                ?.jsonPrimitive?.boolean ?: false
            // Values must be a JSON array or absent; any other value makes this cast throw.
            // tickettype is read but does not affect which option is built.
            val values = (relationIdObject?.get("Values") ?: relationIdObject?.get("values"))
                as JsonArray?

            if (!isHidden && type != null) {
                // A hidden relation id, or one without a type, adds nothing, and unknown types are
                // ignored. Type strings are matched exactly, in lower case.
                when (type) {
                    "value" -> {
                        // Each object in Values becomes a RelationArea of its Value (id) and Name.
                        // Elements that are not objects are skipped, and missing fields stay null.
                        // The first entry is preselected, or null for an empty list.
                        val availableDataList = mutableListOf<RelationArea>()
                        values?.forEach { jsonElement ->
                            (jsonElement as? JsonObject)?.let { jsonObj ->
                                var id: String? = null
                                var name: String? = null

                                jsonObj["Value"]?.jsonPrimitive?.content?.let {
                                    id = it
                                }
                                jsonObj["Name"]?.jsonPrimitive?.content?.let {
                                    name = it
                                }
                                availableDataList.add(RelationArea(id, name))
                            }
                        }
                        list.add(
                            RelationIdValueProductionOption().also {
                                it.isEnabled = true
                                it.actualData = availableDataList.firstOrNull()
                                it.availableDataList = availableDataList
                            }
                        )
                    }
                    "tariffarea" -> {
                        // Tariff-area and stop-zone options start disabled and empty;
                        // setUpRelationIdProductOption fills them from the backend during a direct
                        // purchase.
                        list.add(RelationIdTariffAreaProductOption().also { it.isEnabled = false })
                    }
                    "stopzone" -> {
                        list.add(RelationIdStopZoneProductionOption().also { it.isEnabled = false })
                    }
                    else -> {
                    }
                }
            }
        }

        // Origin & Destination zones
        if (blueprintListObject.containsKey("OriginZoneId")) {
            // The zone options are created disabled; the tariff-area and Value stages of
            // setUpRelationIdProductOption write their data.
            list.add(OriginZoneIdProductOption().apply { isEnabled = false })
        }
        if (blueprintListObject.containsKey("OriginZoneName")) {
            list.add(OriginZoneNameProductOption().apply { isEnabled = false })
        }
        if (blueprintListObject.containsKey("DestinationZoneId")) {
            list.add(TargetZoneIdProductOption().apply { isEnabled = false })
        }
        if (blueprintListObject.containsKey("DestinationZoneName")) {
            list.add(TargetZoneNameProductOption().apply { isEnabled = false })
        }

        // Product number
        if (blueprintListObject.containsKey("ProductNumber")) {
            // A JSON null gives an empty product number, while any other value is read as text and
            // preset. Both forms start disabled, and the direct-purchase steps overwrite the value
            // with the productID from ticket details.
            if (blueprintListObject["ProductNumber"] is JsonNull) {
                list.add(
                    ProductNumberProductOption().apply { isEnabled = false }
                )
            } else {
                val productNumberValue =
                    blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                list.add(
                    ProductNumberProductOption(
                        actualData = productNumberValue).apply { isEnabled = false }
                )
            }
        }

        // Ticket holder
        if (blueprintListObject.containsKey("TicketHolder")) {
            // The ticket holder option follows areOptionsEnabled.
            list.add(
                PassengerInfoProductOption().also { it.isEnabled = areOptionsEnabled }
            )
        }

        return list
    }

    // Finds the parent product for a data form by efaId and by tariff key, ignoring case. A direct
    // purchase uses the whole efaId; other calls use only the part before the first "-", so
    // "123-7" finds product "123". An empty efaId returns null without searching.
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val splitId = if (isDirectPurchase) {
            productDataForm.efaId
        } else {
            productDataForm.efaId.split("-").first()
        }

        return productDataForm.efaId.let {
            it.isNotEmpty()
        }.takeIf { it }?.let {
            originalTripResultsProductList.firstOrNull { product ->
                product.efaId == splitId &&
                    product.tariff.equals(tariffKey, true)
            }
        }
    }

    // Rebuilds a product from a data form and reports once through the listener: either a null
    // product with an error, or the product with a null error. Checks run in order: the efaId
    // split, then the required child data, then the parent lookup by the part of efaId before the
    // first "-". The reported product has no children, no custom optional options, and an active
    // child built from the form.
    override fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ) {
        /** -----------------------------------------------------------
         *  Try to find an existent {Product} in the {originalTripResultsProductList} that
         *  matches the first part of {ProductDataForm.efaId} and the tariff key of this validator
         */
        val firstHalfEfaId = productDataForm.efaId.split("-").takeIf { it.isNotEmpty() }
            ?: return productFromProductDataFormListener?.invoke(
                null,
                ProductDataFormError(
                    ProductDataFormErrorCodes.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            ) ?: return

        // All the validations to check if the ProductDataForm has enough data to create a valid Child
        if (!hasRequiredChildProductData(productDataForm, productFromProductDataFormListener)) {
            return
        }

        // If a matching product can't be found the ProductDataForm is not valid
        val oldProduct = originalTripResultsProductList.firstOrNull { originalProduct ->
            originalProduct.efaId == firstHalfEfaId.first() &&
                originalProduct.tariff.equals(tariffKey, true)
        } ?: return productFromProductDataFormListener?.invoke(
            null,
            ProductDataFormError(
                ProductDataFormErrorCodes.NoMatchingProduct.code,
                "There isn't a matching product"
            )
        ) ?: return

        /** -----------------------------------------------------------
         * From the oldProduct obtain the options and configure them with
         * the data from productDataForm (such as PriceLevel, StartStop, EndStop...);
         * options of other types are dropped
         */
        val newActiveProductOptionList = mutableListOf<ProductOption<*>>()
        // Each kept option is copied and filled from the form, and its enabled flag is set where
        // shown.
        oldProduct.allProductOptions().forEach { productOption ->
            when (productOption) {
                is DateTimeProductOption -> {
                    // validFrom is parsed as ISO 8601. The same value becomes the selection, the
                    // fixed date and the fixed time, and the option's type becomes
                    // FIXED_DATE_TIME.
                    val dateTime = ISO8601Formatter.parse(productDataForm.validFrom)
                    val newProductOption = productOption.copy(
                        type = DateTimeProductOption.Type.FIXED_DATE_TIME,
                        actualData = dateTime,
                        fixedDate = dateTime,
                        fixedTime = dateTime
                    ).apply { isEnabled = true }
                    newActiveProductOptionList.add(newProductOption)
                }
                is PriceLevelProductionOption -> {
                    // The form's price level becomes both the only available level and the
                    // selection.
                    val optionSelectedPriceLevel = PriceLevel(productDataForm.priceLevel)
                    val optionListPrices =
                        listOf(PriceLevel(productDataForm.priceLevel))
                    val newProductOption = productOption.copy(
                        availablePriceLevels = optionListPrices
                    ).also { it.actualData = optionSelectedPriceLevel }
                    newActiveProductOptionList.add(newProductOption)
                }
                is RelationIdValueProductionOption -> {
                    // Only the first relation key is used, and its id fills both the id and the
                    // name of the area. Without keys, both are empty strings. The area is also the
                    // only available choice.
                    val relationKey = productDataForm.relationKeys.firstOrNull()
                    val relationIdActualData = RelationArea(
                        relationKey?.id ?: "",
                        relationKey?.id ?: ""
                    )
                    val newProductOption = productOption.copy(
                        actualData = relationIdActualData).also { it.availableDataList = listOf(relationIdActualData) }
                    newActiveProductOptionList.add(newProductOption)
                }
                is StartStopProductOption -> {
                    // Start and end stops take the form's stops and are enabled.
                    val newProductOption = productOption.copy().apply { isEnabled = true }.also { it.actualData = productDataForm.originStop }
                    newActiveProductOptionList.add(newProductOption)
                }
                is EndStopProductOption -> {
                    val newProductOption = productOption.copy().apply { isEnabled = true }.also { it.actualData = productDataForm.destinationStop }
                    newActiveProductOptionList.add(newProductOption)
                }
                is ProductNumberProductOption -> {
                    // An empty product number in the form keeps the parent's option object itself
                    // instead of a filled copy.
                    if (productDataForm.productNumber.isNotEmpty()) {
                        val newProductOption = productOption.copy(
                            actualData = productDataForm.productNumber).also { it.actualData = productDataForm.productNumber }
                        newActiveProductOptionList.add(newProductOption)
                    } else {
                        newActiveProductOptionList.add(productOption)
                    }
                }
                is PassengerInfoProductOption -> {
                    val newProductOption = productOption.copy()
                    newActiveProductOptionList.add(newProductOption)
                }
            }
        }

        /** -----------------------------------------------------------
         * createdProductChild is a representation of the new Product from the ProductDataForm
         */
        val createdProductChild = ChildProduct(
            efaId = productDataForm.efaId,
            description = oldProduct.description,
            areaNumber = productDataForm.areaNumber,
            name = productDataForm.ticketName.takeIf {
                // A null or empty ticketName falls back to the parent product's name.
                it?.isNotEmpty() == true
            } ?: oldProduct.name,
            shortDescription = oldProduct.shortDescription,
            price = Price(productDataForm.price),
            priceLevels = listOf(productDataForm.priceLevel),
            useQuota = productDataForm.useQuota,
            numberOfPassenger = productDataForm.passengerCount
        )

        // The listener receives a copy of the parent. childProducts is emptied, so the copy
        // carries only the active child built from the form.
        oldProduct.copy(
            childProducts = emptyList(),
            customOptionalOptions = emptyList(),
            activeChildProduct = createdProductChild,
            configurableOptions = newActiveProductOptionList
        ).also {
            productFromProductDataFormListener?.invoke(
                it,
                null
            )
        }
    }

    // Reports the first missing piece to the listener and returns false. An empty area number is
    // checked before a use quota below 1 (for example 0), so at most one error is reported per
    // call.
    private fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        productFromProductDataFormListener: ((Product?, BelteriaError?) -> Unit)?
    ): Boolean {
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

        if (productDataForm.useQuota < 1) {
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

    // A non-empty ticketId is required, but the parent is matched by ticketClass against efaId and
    // the tariff key. The matching product is rebuilt by productFromMyTicket and handed to the
    // listener with a null error.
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
        val oldProduct = originalProductList.firstOrNull { originalProduct ->
            originalProduct.efaId == creditTicket.ticketClass &&
                originalProduct.tariff.equals(tariffKey, true)
        } ?: return productFromCreditMyTicket?.invoke(
            null,
            ProductDataFormError(
                ProductDataFormErrorCodes.NoMatchingProduct.code,
                "There isn't a matching product"
            )
        ) ?: return

        productFromCreditMyTicket?.invoke(productFromMyTicket(oldProduct, creditTicket), null)
    }

    // Uses the same ticketClass lookup as the credit variant, but returns a pair instead of
    // calling a listener. The first element is the rebuilt product on success; on no match it is
    // null, paired with NoMatchingProduct.
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?> {
        val oldProduct = originalProductList.firstOrNull { originalProduct ->
            originalProduct.efaId == myTicket.ticketClass &&
                originalProduct.tariff.equals(tariffKey, true)
        } ?: return Pair(
            null,
            ProductDataFormError(
                ProductDataFormErrorCodes.NoMatchingProduct.code,
                "There isn't a matching product"
            )
        )
        return Pair(productFromMyTicket(oldProduct, myTicket), null)
    }

    /**
     * The product again for a ticket: its options with the ticket's price level fixed (and a
     * purchased ticket's origin), and the children of that price level.
     */
    private fun productFromMyTicket(oldProduct: Product, myTicket: MyTicket): Product {
        val newActiveProductOptionList = mutableListOf<ProductOption<*>>()
        // Every option type listed below is copied into the new list; options of any other type
        // are left out.
        oldProduct.allProductOptions().forEach { productOption ->
            when (productOption) {
                is DateTimeProductOption -> newActiveProductOptionList.add(productOption.copy())
                is PriceLevelProductionOption -> {
                    val newProductOption = productOption.copy(
                        availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel))
                    ).also { it.actualData = PriceLevel(myTicket.priceLevel) }
                    newActiveProductOptionList.add(newProductOption)
                }
                is RelationIdValueProductionOption -> newActiveProductOptionList.add(productOption.copy())
                is RelationIdTariffAreaProductOption -> newActiveProductOptionList.add(productOption.copy())
                is RelationIdStopZoneProductionOption -> newActiveProductOptionList.add(productOption.copy())
                is StartStopProductOption -> {
                    val newProductOption = productOption.copy()
                    if (myTicket is PurchasedMyTicket) {
                        // Only a purchased ticket carries an origin. For other tickets the copied
                        // start stop keeps its previous data.
                        newProductOption.actualData = TicketStop(myTicket.origin, myTicket.originName)
                    }
                    newActiveProductOptionList.add(newProductOption)
                }
                is EndStopProductOption -> newActiveProductOptionList.add(productOption.copy())
                is OriginZoneIdProductOption -> newActiveProductOptionList.add(productOption.copy())
                is OriginZoneNameProductOption -> newActiveProductOptionList.add(productOption.copy())
                is TargetZoneIdProductOption -> newActiveProductOptionList.add(productOption.copy())
                is TargetZoneNameProductOption -> newActiveProductOptionList.add(productOption.copy())
                is ProductNumberProductOption -> newActiveProductOptionList.add(productOption.copy())
                is PassengerInfoProductOption -> newActiveProductOptionList.add(productOption.copy())
            }
        }

        // Children are kept only when their price levels contain the ticket's level, and custom
        // required and optional options are cleared.
        return oldProduct.copy(
            childProducts = oldProduct.childProducts.filter { it.priceLevels.contains(myTicket.priceLevel) },
            customRequiredOptions = emptyList(),
            customOptionalOptions = emptyList(),
            configurableOptions = newActiveProductOptionList
        )
    }
}
