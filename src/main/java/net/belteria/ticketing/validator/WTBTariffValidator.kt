/*
 * Implements the tariff rules for products whose tariff matches "WTB". Products use either a
 * ticket-type RelationId, whose list is loaded from the backend and whose selected ticket drives
 * the ticket details request, or a Value RelationId. The validation copies relation data from the
 * first relation key of the ticket details into extra tariff area, route area, product number and
 * price level options; outside a direct purchase only the area options are refreshed.
 * setUpActiveChildProduct then refreshes the active child's price and details. The rebuild methods
 * copy the parent's options filled from a form or a ticket.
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
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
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
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

private val logger: Logger = Logging.logger("WTBTariffValidator")

class WTBTariffValidator: TariffValidator() {

    // Lookups compare this key with Product.tariff while ignoring case.
    override val tariffKey: String = "WTB"

    // A direct purchase runs the full relation setup, while other calls only refresh the area
    // options. Both paths require a non-null efaBackend.
    override suspend fun validateProduct(product: Product, isDirectPurchase: Boolean, personalizationBackend: PersonalizationBackend?, efaBackend: EFA?, loginParameters: LoginParameters?): BelteriaError? {
        return when(isDirectPurchase){
            true -> {
                setUpRelationIdProductOption(product = product, efaBackend = efaBackend!!)
            }
            false -> {
                setUpExtraTariffItems(product = product, efaBackend = efaBackend!!)
            }
        }
    }

    // Runs in two steps: a ticket-type step that either loads the type list or fills options from
    // the selected ticket, then a Value step. Loading the list returns at once, so the Value step
    // runs only when the list was already loaded, or when there is no ticket-type option.
    private suspend fun setUpRelationIdProductOption(product: Product, efaBackend: EFA): BelteriaError? {
        val option = product.searchForProductOption<RelationIdTicketTypeProductionOption>("RelationId", "TicketType")
        val dateTimeOption = product.searchForProductOption<DateTimeProductOption>("DateTime")

        val requestedRelationId = option?.actualData
        // An empty list means the ticket types are not loaded yet. They are requested for the
        // lower-cased tariff, the date and the option's type, stored on the option, and null is
        // returned.
        if(option != null && option.availableDataList.isEmpty()) {
            val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketType(product.tariff?.lowercase() ?: "", dateTimeOption?.orderDateTime ?: DateTime(), option.type)

            if(error != null) return error

            result?.apply { option.availableDataList = this }
            return null
        }
        // If there is a TicketType option with available list data and a selected ticket, set actualData and child product data
        else if(option != null && option.availableDataList.isNotEmpty() && requestedRelationId != null) {
            // The first relation key's id of the selected ticket narrows the details request; an
            // empty key list gives none.
            val relationId = requestedRelationId.relationKeys?.firstOrNull()?.id

            // Details are requested for the selected ticket's id, narrowed by relationId; a null
            // relationId is passed on as it is.
            val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff ?: "", requestedRelationId.id ?: "", dateTimeOption?.orderDateTime ?: DateTime(), relationId)

            if(error != null) return error

            // If there is an EavCode option use the eavCode from the selected ticket
            val eavCodeOption = product.searchForProductOption<EavCodeProductOption>("EavCode")
            if (eavCodeOption != null && option.actualData != null) {
                // The selected ticket's "EAV Kode" property becomes the eav code, or null when it
                // is absent.
                eavCodeOption.actualData = option.actualData!!.properties["EAV Kode"]
            }

            val extraTariffAreasProductOption = product.searchForProductOption<ExtraTariffAreasProductOption>(
                "ExtraTariffAreas"
            )
            // Extra tariff areas take the scope areas of the response's first relation key, but
            // only when that list is non-empty.
            if (extraTariffAreasProductOption != null && !result?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) {
                extraTariffAreasProductOption.actualData = result?.relationKeys?.firstOrNull()?.scopeAreas
            }

            // If there is RouteAreas option and the result have a valid route areas list
            val routeAreasOption = product.searchForProductOption<RouteAreasProductOption>(
                "RouteAreas"
            )
            if (routeAreasOption != null && !result?.relationKeys?.firstOrNull()?.areas.isNullOrEmpty()) {
                routeAreasOption.actualData = result?.relationKeys?.firstOrNull()?.areas
            }

            // If there is a ProductNumber option and result have a valid ProductId
            val productNumberOption = product.searchForProductOption<ProductNumberProductOption>("ProductNumber")
            if (productNumberOption != null && result != null) {
                productNumberOption.actualData = result.properties["productID"] ?: ""
            }

            val priceLevelProductOption = product.searchForProductOption<PriceLevelProductionOption>("PriceLevel")
            if(priceLevelProductOption != null) {
                val priceLevel = result?.priceLevel?.let { PriceLevel(it) }
                // A fixed price level keeps its value. Otherwise the response's level becomes both
                // the only choice and the selection, and a missing level throws at the !!.
                if (!priceLevelProductOption.isFixed) {
                    priceLevelProductOption.actualData = priceLevel
                    priceLevelProductOption.availablePriceLevels = listOf(priceLevel!!)
                }
                // The active child takes the selected ticket's id, which must be non-null, and
                // uses relationId as its area number, or an empty string. This happens only when a
                // price level option exists.
                product.activeChildProduct = ChildProduct(efaId = option.actualData?.id!!, areaNumber = relationId ?: "")
            }
        }

        // set up extra tariff items
        var relationValueOption = product.searchForProductOption<RelationIdValueProductionOption>("RelationId", "Value") ?: return null

        // The relation id is taken from the active child's area number first (set just above for
        // ticket types), then from the first relation key of the stored main details, and last
        // from the selected value's id.
        val relationId = product.activeChildProduct?.areaNumber ?: product.mainTicketDetail?.relationKeys?.firstOrNull()?.id ?: relationValueOption.actualData?.id
        // This request is for the parent's efaId, not for the selected ticket.
        val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff ?: "", product.efaId, dateTimeOption?.orderDateTime ?: DateTime(), relationId)

        if(error != null) return error

        // If there is ExtraTariffAreas option and the result have a valid extra areas array
        val extraTariffAreasOption = product.searchForProductOption<ExtraTariffAreasProductOption>(
            "ExtraTariffAreas"
        )
        // Extra areas come from the response when it has scope areas. The else branch handles a
        // response without them when the stored main details still have some.
        if (extraTariffAreasOption != null && !result?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) {
            extraTariffAreasOption.actualData = result?.relationKeys?.firstOrNull()?.scopeAreas
        }
        else if (extraTariffAreasOption != null && !product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) {
            extraTariffAreasOption.actualData = result?.relationKeys?.firstOrNull()?.scopeAreas ?: product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
        }

        // If there is RouteAreas option and the result have a valid route areas list
        val routeAreasOption = product.searchForProductOption<RouteAreasProductOption>(
            "RouteAreas"
        )
        if (routeAreasOption != null && !result?.relationKeys?.firstOrNull()?.areas.isNullOrEmpty()) {
            routeAreasOption.actualData = result?.relationKeys?.firstOrNull()?.areas
        }

        // If there is a ProductNumber option and result have a valid ProductId
        val productNumberOption = product.searchForProductOption<ProductNumberProductOption>("ProductNumber")
        if (productNumberOption != null && result != null) {
            productNumberOption.actualData = result.properties["productID"] ?: ""
        }

        val priceLevelProductOption = product.searchForProductOption<PriceLevelProductionOption>("PriceLevel")
        // The response's level becomes both the only choice and the selection, and a missing level
        // throws at the !!. The active child is replaced with the parent's efaId and the selected
        // value's id.
        if(priceLevelProductOption != null) {
            val priceLevel = result?.priceLevel?.let { PriceLevel(it) }
            priceLevelProductOption.actualData = priceLevel
            priceLevelProductOption.availablePriceLevels = listOf(priceLevel!!)
            product.activeChildProduct = ChildProduct(efaId = product.efaId, areaNumber = relationValueOption.actualData?.id ?: "")
        }

        return null
    }

    // Refreshes extra tariff areas and route areas outside a direct purchase. Details are
    // requested with the active child's area number, or else with the first relation key id of the
    // stored main details. When neither the response nor the stored details have areas, the
    // options keep their values.
    private suspend fun setUpExtraTariffItems(product: Product, efaBackend: EFA): BelteriaError? {
        val relationValueOption = product.searchForProductOption<RelationIdValueProductionOption>("RelationId", "Value") ?: return null
        val dateTimeOption = product.searchForProductOption<DateTimeProductOption>("DateTime")

        val relationId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.id
        // A null relation id on both sides sends no area to the backend.
        val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(product.tariff ?: "", product.efaId, dateTimeOption?.orderDateTime ?: DateTime(), product.activeChildProduct?.areaNumber ?: relationId)

        if(error != null) return error

        // If there is ExtraTariffAreas option and the result have a valid extra areas array
        val extraTariffAreasOption = product.searchForProductOption<ExtraTariffAreasProductOption>(
            "ExtraTariffAreas"
        )
        if (extraTariffAreasOption != null && !result?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) {
            extraTariffAreasOption.actualData = result?.relationKeys?.firstOrNull()?.scopeAreas
        }
        else if (extraTariffAreasOption != null && !product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas.isNullOrEmpty()) {
            extraTariffAreasOption.actualData = result?.relationKeys?.firstOrNull()?.scopeAreas ?: product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
        }

        // If there is RouteAreas option and the result have a valid route areas list
        val routeAreasOption = product.searchForProductOption<RouteAreasProductOption>(
            "RouteAreas"
        )
        if (routeAreasOption != null && !result?.relationKeys?.firstOrNull()?.areas.isNullOrEmpty()) {
            routeAreasOption.actualData = result?.relationKeys?.firstOrNull()?.areas
        }
        else if (routeAreasOption != null && !product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas.isNullOrEmpty()) {
            routeAreasOption.actualData = result?.relationKeys?.firstOrNull()?.areas ?: product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
        }

        return null
    }

    // Performs two separate refreshes for a direct purchase. With a ticket-type option, the active
    // child's details are fetched with its area number, and a fixed price level must match the
    // response. With a Value option, details are fetched without an area. Both write price, name
    // and details to the active child and to mainTicketDetail, so when both options exist the
    // Value refresh runs last and its details are the ones kept.
    override suspend fun setUpActiveChildProduct(product: Product, isDirectPurchase: Boolean, efaBackend: EFA?): BelteriaError? {
        val requestedRelationTicketType = product.searchForProductOption<RelationIdTicketTypeProductionOption>("RelationId", "TicketType")
        val eavCodeOption = product.searchForProductOption<EavCodeProductOption>("EavCode")
        val extraTariffAreasProductOption = product.searchForProductOption<ExtraTariffAreasProductOption>("ExtraTariffAreas")
        val priceLevelProductOption = product.searchForProductOption<PriceLevelProductionOption>("PriceLevel")
        val dateTimeOption = product.searchForProductOption<DateTimeProductOption>("DateTime")

        if(requestedRelationTicketType != null && isDirectPurchase) {
            // The request uses the active child's efaId and area number; without an active child,
            // an empty id and a null area are sent.
            val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(product.tariff ?: "", product.activeChildProduct?.efaId ?: "", dateTimeOption?.orderDateTime ?: DateTime(), product.activeChildProduct?.areaNumber)

            if (error != null) return error

            // If there is an EavCode option use the eavCode from the selected ticket
            val relationId = requestedRelationTicketType.actualData
            if (eavCodeOption != null && relationId != null) {
                eavCodeOption.actualData = relationId.properties["EAV Kode"]
            }

            val priceLevel = result?.priceLevel?.let { PriceLevel(it) }
            // A fixed price level that differs from the response's level fails with
            // NotValidCombination before anything is written. An unfixed level is not compared.
            if (priceLevelProductOption != null && priceLevelProductOption.isFixed && priceLevelProductOption.actualData != priceLevel) return TicketingError(
                TicketingErrorCodes.NotValidCombination.code, "")

            product.activeChildProduct =
                product.activeChildProduct?.copy(
                    name = product.name,
                    price = Price(result?.priceBrutto ?: 0.0),
                    ticketDetail = result
                )
            product.mainTicketDetail = result?.copy()
        }

        // Without a Value option, or outside a direct purchase, the method ends here.
        if((product.searchForProductOption<RelationIdValueProductionOption>("RelationId", "Value")) == null || !isDirectPurchase) return null

        val (result, error) = DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(product.tariff ?: "", product.activeChildProduct?.efaId ?: "", dateTimeOption?.orderDateTime ?: DateTime())

        if (error != null) return error

        product.activeChildProduct =
            product.activeChildProduct?.copy(
                name = product.name,
                price = Price(result?.priceBrutto ?: 0.0),
                ticketDetail = result
            )
        product.mainTicketDetail = result
        return null
    }

    // Adds a price level option when the blueprint has PriceLevel, using a prefilled one when it
    // exists. A new option offers each child's last price level, deduplicated, and preselects it
    // when only one remains. The custom options are appended afterwards.
    override fun generateConfigurableAndCustomProductOptions(blueprintObject: ParentProductBlueprint, blueprintListObject: JsonObject, prefilledProductOptions: Map<String, ProductOption<Any>>, isExternal: Boolean, areOptionsEnabled: Boolean): List<ProductOption<*>> {
        val productOptions = mutableListOf<ProductOption<*>>()
        if (blueprintListObject.containsKey("PriceLevel")) {
            var priceLevelOption: ProductOption<*>? = prefilledProductOptions["PriceLevel"]

            if(priceLevelOption == null) {
                priceLevelOption = PriceLevelProductionOption(blueprintObject.childProducts.mapNotNull { it.priceLevels?.lastOrNull() }.distinct().map { PriceLevel(it) })
                priceLevelOption.isEnabled = areOptionsEnabled
                priceLevelOption.actualData = if (priceLevelOption.availablePriceLevels.size == 1) priceLevelOption.availablePriceLevels.firstOrNull() else null
            }

            productOptions.add(priceLevelOption)
        }

        productOptions.addAll(generateCustomProductOptions(blueprintListObject, prefilledProductOptions, isExternal, areOptionsEnabled))
        return productOptions
    }

    // Builds options from RelationId, OriginStop, ValidFrom, EavCode, ProductNumber, RouteAreas,
    // ExtraTariffArea and TicketHolder, in that order. Prefilled options are used for RelationId,
    // StartStop, DateTime and PassengerInfo when present.
    override fun generateCustomProductOptions(blueprintListObject: JsonObject, prefilledProductOptions: Map<String, ProductOption<Any>>, isExternal: Boolean, areOptionsEnabled: Boolean): List<ProductOption<*>> {
        val productOptions = mutableListOf<ProductOption<*>>()

        if (blueprintListObject.containsKey("RelationId")) {
            val relationIdProductOption = blueprintListObject["RelationId"] as? JsonObject
            val typeString = relationIdProductOption?.get("Type")?.jsonPrimitive?.content ?: (relationIdProductOption?.get(
                "type")?.jsonPrimitive?.content)
            val ticketTypeString = relationIdProductOption?.get("TicketType")?.jsonPrimitive?.content ?: (relationIdProductOption?.get(
                "tickettype")?.jsonPrimitive?.content)
            // Capitalized keys win over lower-case ones. Here Hidden controls the option's
            // visibility rather than whether the option is added.
            val isHidden  = relationIdProductOption?.get("Hidden")?.jsonPrimitive?.boolean ?: (relationIdProductOption?.get("hidden")?.jsonPrimitive?.boolean) ?: false
            val valuesListObject = (relationIdProductOption?.get("Values") ?: relationIdProductOption?.get("values")) as JsonArray?
            val values: MutableList<RelationArea> = mutableListOf()

            // A new ticket-type option starts with an empty list, which
            // setUpRelationIdProductOption loads from the backend.
            if (typeString == "tickettype") {
                var relationIdOption: ProductOption<*>? = prefilledProductOptions["RelationId"]

                if(relationIdOption == null) {
                    relationIdOption = RelationIdTicketTypeProductionOption(isVisible = !isHidden, type = ticketTypeString ?: "")
                    relationIdOption.isEnabled = true
                }

                productOptions.add(relationIdOption)
            } else if (typeString == "value") {
                // Each object in Values becomes a RelationArea of its Value and Name, and elements
                // that are not objects are skipped. The first area is preselected only in a new
                // option.
                valuesListObject?.forEach { valueObject ->
                    if (valueObject is JsonObject) {
                        val id: String? = valueObject["Value"]?.jsonPrimitive?.content
                        val name: String? = valueObject["Name"]?.jsonPrimitive?.content
                        values += RelationArea(id = id, name = name)
                    }
                }
                var relationIdOption: ProductOption<*>? = prefilledProductOptions["RelationId"]

                if(relationIdOption == null) {
                    relationIdOption = RelationIdValueProductionOption(isVisible = !isHidden)
                    relationIdOption.isEnabled = true
                    relationIdOption.actualData = values.firstOrNull()
                    relationIdOption.availableDataList = values
                }

                productOptions.add(relationIdOption)
            }
        }
        if (blueprintListObject.containsKey("OriginStop")) {
            // create empty Start Stop option, if origin station property have value null
            if (blueprintListObject["OriginStop"] is JsonNull) {
                var startStopOption: ProductOption<*>? = prefilledProductOptions["StartStop"]
                if(startStopOption == null) {
                    val startStopOptionZeroOptions = StartStopProductOption()
                    startStopOptionZeroOptions.isEnabled = areOptionsEnabled
                    startStopOption = startStopOptionZeroOptions
                }

                productOptions.add(startStopOption)
            } else run {
                // Start Stop option is only added if the child object is missing or has a Hidden property that isn't true
                val originStopObject = blueprintListObject["OriginStop"] as? JsonObject
                if (originStopObject != null) {
                    // return@run leaves only this run block, so the later blueprint keys are still
                    // processed.
                    if (!originStopObject.containsKey("Hidden")) return@run
                    val hideStartStopOption = originStopObject["Hidden"]?.jsonPrimitive?.boolean == true

                    if (hideStartStopOption) return@run
                }

                val filter: JsonObject? = originStopObject?.get("Filter") as? JsonObject

                val startStopOption = StartStopProductOption()
                startStopOption.isEnabled = areOptionsEnabled
                if (filter != null)
                    startStopOption.filter = filter.toStringMap()
                val prefilledOption = prefilledProductOptions["StartStop"]
                // A prefilled StartStop wins, and the filter read above is then not applied to it.
                productOptions.add(prefilledOption ?: startStopOption)
            }
        }
        if (blueprintListObject.containsKey("ValidFrom")) {
            val purchasingWindowJsonObject: JsonObject = blueprintListObject["ValidFrom"] as JsonObject
            var presaleDays: Int? = null
            if (purchasingWindowJsonObject.containsKey("PreSale"))
                // Every "d" is removed from PreSale before parsing, so "5d" gives 5. Text that
                // does not parse gives null and no latest date.
                presaleDays = purchasingWindowJsonObject["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull()
            var validFromTypeString: String? = null
            if (purchasingWindowJsonObject.containsKey("Type"))
                validFromTypeString = purchasingWindowJsonObject["Type"]!!.jsonPrimitive.content

            var validFromOption: ProductOption<*>? = prefilledProductOptions["DateTime"]

            // Creates the DateTime option depending on the ValidFrom type, without a current time and presale date for external purchases
            if (validFromOption == null) {
                // "date" fixes the time at 00:00, "month" asks for month and year, and any other
                // or missing type gives a free date and time. External products get no earliest
                // and no latest date.
                when (validFromTypeString) {
                    "date" -> {
                        val defaultTime = DateTime(hour = 0, minute = 0)
                        val now = if(isExternal) null else DateTime()
                        var validFromDate: DateTime? = null
                        if (!isExternal && presaleDays != null) {
                            validFromDate = DateTime().add(presaleDays)
                        }

                        validFromOption = DateTimeProductOption.createFixedTime(
                            fixedTime = defaultTime,
                            earliestDate = now,
                            latestDate = validFromDate
                        )
                        validFromOption.isEnabled = areOptionsEnabled
                    }
                    "month" -> {
                        val defaultTime = DateTime(hour = 0, minute = 0)
                        val now = if(isExternal) null else DateTime()
                        var validFromDate: DateTime? = null
                        if (!isExternal && presaleDays != null) {
                            validFromDate = DateTime().add(presaleDays)
                        }

                        validFromOption = DateTimeProductOption.createMonthAndYear(
                            fixedTime = defaultTime,
                            earliestDate = now,
                            latestDate = validFromDate
                        )
                        validFromOption.isEnabled = areOptionsEnabled
                    }
                    else -> {
                        val defaultTime = if(isExternal) null else DateTime()
                        var validFromDate: DateTime? = null
                        if (!isExternal && presaleDays != null) {
                            validFromDate = DateTime().add(presaleDays)
                        }

                        validFromOption = DateTimeProductOption.createDateAndTime(
                            earliestDate = defaultTime,
                            latestDate = validFromDate
                        )
                        validFromOption.isEnabled = areOptionsEnabled
                    }
                }
            }

            productOptions.add(validFromOption)
        }
        if (blueprintListObject.containsKey("EavCode")) {
            // EavCode options are always invisible. A JSON null gives an empty one, and a value is
            // preset as both current and initial data.
            if (blueprintListObject["EavCode"] is JsonNull) {
                val eavCodeOption = EavCodeProductOption(isVisible = false)
                eavCodeOption.isEnabled = areOptionsEnabled
                productOptions.add(eavCodeOption)
            } else {
                val eavCodeStrValue = blueprintListObject["EavCode"]!!.jsonPrimitive.content
                val eavCodeOption =
                    EavCodeProductOption(actualData = eavCodeStrValue, isVisible = false, initialData = eavCodeStrValue).apply { isEnabled = true }
                // This overrides the true set by apply just above, so areOptionsEnabled is what
                // remains.
                eavCodeOption.isEnabled = areOptionsEnabled
                productOptions.add(eavCodeOption)
            }
        }
        if (blueprintListObject.containsKey("ProductNumber")) {
            if (blueprintListObject["ProductNumber"] is JsonNull) {
                val productNumberOption = ProductNumberProductOption(isVisible = false)
                productNumberOption.isEnabled = areOptionsEnabled
                productOptions.add(productNumberOption)
            } else {
                val productNumberStrValue = blueprintListObject["ProductNumber"]!!.jsonPrimitive.content
                val productNumberOption =
                    ProductNumberProductOption(actualData = productNumberStrValue, isVisible = false, initialData = productNumberStrValue).apply { isEnabled = true }
                // As with the eav code, the apply's true is replaced by areOptionsEnabled.
                productNumberOption.isEnabled = areOptionsEnabled
                productOptions.add(productNumberOption)
            }
        }
        if (blueprintListObject.containsKey("RouteAreas")) {
            val routeAreasOption = RouteAreasProductOption(isVisible = false)
            routeAreasOption.isEnabled = areOptionsEnabled
            productOptions.add(routeAreasOption)
        }
        // The extra tariff area option is created fixed and invisible.
        // setUpRelationIdProductOption and setUpExtraTariffItems later fill it with scope areas.
        if (blueprintListObject.containsKey("ExtraTariffArea")) {
            val extraAreas = ExtraTariffAreasProductOption(isVisible = false, isFixed = true)
            extraAreas.isEnabled = areOptionsEnabled
            productOptions.add(extraAreas)
        }
        if (blueprintListObject.containsKey("TicketHolder")) {
            val prefilledOption = prefilledProductOptions["PassengerInfo"]
            productOptions.add(prefilledOption ?: PassengerInfoProductOption().apply { isEnabled = true })
        }


        return productOptions
    }

    // Tries an exact efaId match first, then the part before the first "-", so "10-2" finds "10-2"
    // if that is listed, and "10" otherwise. A found product with a PriceLevelCode option is
    // rejected unless that code equals the form's price level, ignoring case.
    override fun getOriginalProduct(productDataForm: ProductDataForm, originalTripResultsProductList: List<Product>, isDirectPurchase: Boolean): Product? {
        val efaId = productDataForm.efaId
        val efeIdList = efaId.split("-")
        val priceLevel = productDataForm.priceLevel

        return if(efaId.isNotEmpty()) {
            var product = originalTripResultsProductList.firstOrNull { it.efaId == efaId && it.tariff.equals(tariffKey, true) }
            if (product == null) {
                // Fall back to the product matching the first part of the efa id
                product = originalTripResultsProductList.firstOrNull { it.efaId == efeIdList.first() && it.tariff.equals(tariffKey, true) }
            }

            if (product != null) {
                val priceLevelCodeOption = product.searchForProductOption<PriceLevelCodeProductOption>("PriceLevelCode")
                // The PriceLevelCode option must hold data, because a null actualData makes the !!
                // throw.
                if (priceLevelCodeOption != null && !priceLevelCodeOption.actualData!!.equals(priceLevel, true)) {
                    // If priceLevel from ProductDataForm is not equal to the PriceLevelCode actualData
                    null
                } else {
                    product
                }
            } else {
                null
            }
        } else {
            null
        }
    }


    // Requires an efaId with at least one "-", such as "10-2"; "10" fails as NotValidEfaId. It
    // then checks the child data, finds the parent by the first part, checks each option's data,
    // and copies each option filled from the form.
    override fun validateProductDataForm(productDataForm: ProductDataForm, originalTripResultsProductList: List<Product>, productFromProductDataFormListener: ((product: Product?, error: BelteriaError?) -> Unit)?) {
        val efaIds = productDataForm.efaId.split("-")
        if (efaIds.size < 2) {
            productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.NotValidEfaId.code, message =  "Efa id is not valid"))

            return
        }

        // Check child product
        if(!hasRequiredChildProductData(productDataForm, productFromProductDataFormListener)) return

        val originalProduct = originalTripResultsProductList.firstOrNull { it.efaId == efaIds.first() && it.tariff.equals(tariffKey, true) }
        if (originalProduct == null) {
            productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.NoMatchingProduct.code, message = "There isn't a matching product"))

            return
        }

        // Build product from form data
        val productOption: MutableList<ProductOption<*>> = mutableListOf()
        for (prOption in originalProduct.allProductOptions()) {
            // The first failing option check ends the method after reporting its error, so no
            // product is reported.
            if(!hasRequiredProductOptionData(prOption, productDataForm, productFromProductDataFormListener)) return

            when(prOption) {
                is DateTimeProductOption -> {
                    val validFromDate = ISO8601Formatter.parse(productDataForm.validFrom)
                    // The parsed validFrom becomes the earliest bound, the latest bound, the fixed
                    // date and the fixed time at once.
                    productOption.add(prOption.copy(
                        type = DateTimeProductOption.Type.FIXED_DATE_TIME,
                        earliestDate = validFromDate,
                        latestDate = validFromDate,
                        fixedTime = validFromDate,
                        fixedDate = validFromDate
                    ).apply { isEnabled = true })
                }
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(productDataForm.priceLevel)

                    // The form's price level becomes the only choice and the selection, and is
                    // marked fixed.
                    val newPriceLevelOption = prOption.copy(availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel)), isFixed = true)
                    newPriceLevelOption.actualData = priceLevel
                    productOption.add(newPriceLevelOption)
                }
                is RelationIdValueProductionOption -> {
                    // Only the first relation key is used, with missing parts as empty strings.
                    // The resulting area is both the selection and the sole choice.
                    val relationArea = RelationArea(id = productDataForm.relationKeys.firstOrNull()?.id ?: "", name = productDataForm.relationKeys.firstOrNull()?.name ?: "")
                    val newRelationIdOption = prOption.copy(actualData = relationArea, initialData = relationArea).apply { isEnabled = true }
                    newRelationIdOption.availableDataList = listOf(relationArea)
                    productOption.add(newRelationIdOption)
                }
                is StartStopProductOption -> {
                    val startStopOption = prOption.copy(initialData = productDataForm.originStop).apply { isEnabled = true }
                    startStopOption.actualData = productDataForm.originStop
                    productOption.add(startStopOption)
                }
                is ExtraTariffAreasProductOption -> {
                    // Extra tariff areas and route areas are copied disabled; extra areas are also
                    // marked fixed.
                    val extraTariffAreasOption = prOption.copy( isFixed = true).apply { isEnabled = false }
                    productOption.add(extraTariffAreasOption)
                }
                is RouteAreasProductOption -> {
                    val routeAreasOption = prOption.copy().apply { isEnabled = false }
                    productOption.add(routeAreasOption)
                }
                is EavCodeProductOption -> {
                    // The eav code and the product number below take the form's values, even when
                    // those are empty.
                    val eavCodeOption = prOption.copy(actualData = productDataForm.eavCode).apply { isEnabled = true }
                    eavCodeOption.actualData = productDataForm.eavCode
                    productOption.add(eavCodeOption)
                }
                is ProductNumberProductOption -> {
                    val productNumberOption = prOption.copy(actualData = productDataForm.productNumber).apply { isEnabled = true }
                    productNumberOption.actualData = productDataForm.productNumber
                    productOption.add(productNumberOption)
                }
                is PassengerInfoProductOption -> {
                    val firstPassenger = prOption.copy()
                    productOption.add(firstPassenger)
                }
                else -> { /* there is no prefilling */ }
            }
        }

        // Build child product from form data
        val efaId = productDataForm.efaId
        val areaNumber = productDataForm.areaNumber
        val name = if (productDataForm.ticketName.isNullOrEmpty()) originalProduct.name else productDataForm.ticketName!!
        val description = originalProduct.description
        val shortDescription = originalProduct.shortDescription
        val useQuota = productDataForm.useQuota
        val passengerCount = productDataForm.passengerCount
        val priceLevelsList = listOf(productDataForm.priceLevel)
        val price = Price(productDataForm.price)

        val childProduct = ChildProduct(efaId = efaId, description = description, name = name, shortDescription = shortDescription, priceLevels = priceLevelsList, price = price, areaNumber = areaNumber, numberOfPassenger = passengerCount, useQuota = useQuota)

        // The copy keeps the parent's children, drops custom options, and takes the form-built
        // child as active.
        val copiedProduct = originalProduct.copy(
            configurableOptions = productOption,
            customRequiredOptions = listOf(),
            customOptionalOptions = listOf(),
            activeChildProduct = childProduct
        )

        productFromProductDataFormListener?.invoke(copiedProduct, null)
    }

    // Requires a ticketId, matches the parent by ticketClass, and reports a copy with the ticket's
    // price level fixed as the only choice. The other listed options are copied as they are, and
    // the rest are dropped.
    override fun validateCreditMyTicketForProduct(creditTicket: CreditMyTicket, originalProductList: List<Product>, productFromCreditMyTicket: ((Product?, BelteriaError?) -> Unit)?) {
        // Check ticket id
        if(creditTicket.ticketId.isEmpty()) {
            productFromCreditMyTicket?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.NotValidEfaId.code, message =  "Efa id is not valid"))

            return
        }

        val originalProduct = originalProductList.firstOrNull { it.efaId == creditTicket.ticketClass && it.tariff.equals(tariffKey, true) }
        if (originalProduct == null) {
            productFromCreditMyTicket?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.NoMatchingProduct.code, message = "There isn't a matching product"))

            return
        }

        // Build product from credit my ticket data
        val productOption: MutableList<ProductOption<*>> = mutableListOf()
        for (prOption in originalProduct.allProductOptions()) {
            when(prOption) {
                is DateTimeProductOption -> {
                    productOption.add(prOption.copy())
                }
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(creditTicket.priceLevel)

                    val newPriceLevelOption = prOption.copy(availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel)), isFixed = true)
                    newPriceLevelOption.actualData = priceLevel
                    productOption.add(newPriceLevelOption)
                }
                is RelationIdTicketTypeProductionOption -> {
                    productOption.add(prOption.copy())
                }
                is EavCodeProductOption -> {
                    productOption.add(prOption.copy())
                }
                is PassengerInfoProductOption -> {
                    val firstPassenger = prOption.copy()
                    productOption.add(firstPassenger)
                }
                is ProductNumberProductOption -> {
                    productOption.add(prOption.copy())
                }
                else -> { /* there is no prefilling */ }
            }
        }

        val copiedProduct = originalProduct.copy(
            configurableOptions = productOption,
            customRequiredOptions = listOf(),
            customOptionalOptions = listOf()
        )

        productFromCreditMyTicket?.invoke(copiedProduct, null)
    }

    // Rebuilds a product for a past ticket. It loads ticket types from the backend and restores
    // the price level, the origin stop and the passenger count from the ticket.
    override suspend fun repurchaseProductFromMyTicket(myTicket: MyTicket, originalProductList: List<Product>, efaBackend: EFA): Pair<Product?, BelteriaError?> {
        val originalProduct = originalProductList.firstOrNull { it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, true) } ?: return Pair(null, ProductDataFormError(code = ProductDataFormErrorCodes.NoMatchingProduct.code, message = "There isn't a matching product"))

        // Build product from my ticket data
        val productOption: MutableList<ProductOption<*>> = mutableListOf()
        for (prOption in originalProduct.allProductOptions()) {
            when(prOption) {
                is DateTimeProductOption -> {
                    val dateTimeoption = prOption.copy()
                    productOption.add(dateTimeoption)
                }
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(myTicket.priceLevel)

                    val newPriceLevelOption = prOption.copy(availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)))
                    newPriceLevelOption.actualData = priceLevel
                    productOption.add(newPriceLevelOption)
                }
                // Load the available ticket types and select the one matching the purchased area
                is RelationIdTicketTypeProductionOption -> {
                    val newRKPOption = prOption.copy()

                    // Ticket types are requested for the ticket's lower-cased tariff at the
                    // current time, and the ticket's tariff must be non-null. The error half of
                    // the pair is discarded, so a failed request leaves the copied option
                    // unchanged.
                    val (result, _) = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketType(myTicket.tariff!!.lowercase(), DateTime(), newRKPOption.type)

                    if(result != null) {
                        newRKPOption.availableDataList = result

                        // For a purchased ticket, the type whose first relation key id equals the
                        // ticket's area number is selected, or null when none does.
                        if(myTicket is PurchasedMyTicket) newRKPOption.actualData = result.firstOrNull { it.relationKeys?.firstOrNull()?.id == myTicket.areaNumber }
                    }

                    productOption.add(newRKPOption)
                }
                is RelationIdValueProductionOption -> {
                    val relationzonenOption = prOption.copy()
                    // The copied selection becomes the only available choice; a null selection
                    // throws at the !!.
                    relationzonenOption.availableDataList = listOf(relationzonenOption.actualData!!)

                    productOption.add(relationzonenOption)
                }
                is EavCodeProductOption -> {
                    val eavCodeOption = prOption.copy()
                    productOption.add(eavCodeOption)
                }
                is RouteAreasProductOption -> {
                    val routeAreasOption = prOption.copy()
                    productOption.add(routeAreasOption)
                }
                is PassengerInfoProductOption -> {
                    val firstPassenger = prOption.copy()
                    productOption.add(firstPassenger)
                }
                is ProductNumberProductOption -> {
                    val productNumberOption = prOption.copy()
                    productOption.add(productNumberOption)
                }
                is StartStopProductOption -> {
                    val origin = if (myTicket is PurchasedMyTicket) myTicket.origin else ""
                    val originName = if (myTicket is PurchasedMyTicket) myTicket.originName else ""
                    val startStopOption = prOption.copy()
                    startStopOption.actualData = TicketStop(id = origin, name = originName)

                    productOption.add(startStopOption)
                }
                is PassengerCountProductOption -> {
                    // The last character of the ticket id holds the passenger count
                    val count = if(myTicket is PurchasedMyTicket) myTicket.ticketId[myTicket.ticketId.length - 1] - '0' else null

                    val passangersOption = prOption.copy()
                    // A purchased ticket whose id ends in "4" gives '4' - '0' = 4 passengers,
                    // while other tickets clear the count. An empty ticket id throws.
                    passangersOption.actualData = count

                    productOption.add(passangersOption)
                }
                else -> { /* there is no prefilling */ }
            }
        }
        val copiedProduct = originalProduct.copy(
            configurableOptions = productOption,
            customRequiredOptions = listOf(),
            customOptionalOptions = listOf()
        )

        return Pair(copiedProduct, null)
    }

    // Check if the productDataForm contains all needed child product data and return the result
    private fun hasRequiredChildProductData(productDataForm: ProductDataForm, productFromProductDataFormListener: ((product: Product?, error: BelteriaError?) -> Unit)?): Boolean {
        // The area number is checked before the use quota, so an empty area number with quota 0
        // reports only EmptyAreaNumber.
        if (productDataForm.areaNumber.isEmpty()) {
            productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.EmptyAreaNumber.code, message =  "AreaNumber is empty"))

            return false
        } else if (productDataForm.useQuota < 1) {
            productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code, message =  "Use quota cannot be less than 1"))

            return false
        }

        return true
    }

    // Check if the productDataForm contains all needed productOption data an return the result
    private fun hasRequiredProductOptionData(prOption: ProductOption<*>, productDataForm: ProductDataForm, productFromProductDataFormListener: ((product: Product?, error: BelteriaError?) -> Unit)?): Boolean {
        // A ticket-type relation option needs at least one area in the form's first relation key.
        // Keys with an empty areas list, or no keys at all, fail with EmptyRelationArea.
        when(prOption) {
            is DateTimeProductOption -> {
                val hasPassed =  productDataForm.validFrom.isNotEmpty()
                if(!hasPassed) productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.EmptyValidFromDate.code, message =  "ValidFrom date is empty"))

                return hasPassed
            }
            is PriceLevelProductionOption -> {
                val hasPassed = productDataForm.priceLevel.isNotEmpty()
                if(!hasPassed) productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.EmptyPriceLevel.code, message =  "PriceLevel is empty"))

                return hasPassed
            }
            is RelationIdTicketTypeProductionOption -> {
                val hasPassed = productDataForm.relationKeys.firstOrNull()?.areas?.isNotEmpty() == true

                if(!hasPassed) productFromProductDataFormListener?.invoke(null, ProductDataFormError(code = ProductDataFormErrorCodes.EmptyRelationArea.code, message =  "RelationArea is empty"))

                return hasPassed
            }
            else -> { /* no needed data check */ }
        }

        return true
    }
}
