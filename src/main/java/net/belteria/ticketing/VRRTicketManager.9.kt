package net.belteria.ticketing

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.common.util.extensions.serialization.toJsonObject
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.validator.TariffValidator

private val logger = KotlinLogging.logger {}

class VRRTicketManager internal constructor(
    private val tariffValidators: List<TariffValidator>
) : TicketManager {

    //region utils

    private fun generateChildProducts(
        productBlueprint: ParentProductBlueprint,
        isExternal: Boolean = false
    ): List<ChildProduct> {
        return productBlueprint.childProducts.map {
            // Missing child fields fall back to defaults: an empty id, price 0.0, and one person
            // when persons is null or empty.
            ChildProduct(
                id = it.efaId ?: "",
                description = parseTranslatedText(it.description),
                descriptionType = it.name ?: "",
                shortDescription = parseTranslatedText(it.shortDescription),
                longDescription = it.name ?: "",
                priceLevels = it.priceLevels ?: emptyList(),
                price = Price(value = it.price ?: 0.0),
                persons = it.persons?.firstOrNull() ?: 1,
                requiredProductOptions = generateProductOptionsForChildProduct(
                    blueprintListObject = it.customOptionsRequiredBlueprint,
                    tariff = productBlueprint.tariff,
                    isExternal = isExternal,
                    areOptionsEnabled = false
                ),
                optionalProductOptions = generateProductOptionsForChildProduct(
                    blueprintListObject = it.customOptionsOptionalBlueprint,
                    tariff = productBlueprint.tariff,
                    isExternal = isExternal,
                    areOptionsEnabled = true
                ),
                creditRestrictions = it.creditRestrictions,
                jpOnly = it.jpOnly
            )
        }
    }

    private fun parseTranslatedText(translation: Map<String, String>?): String {
        logger.debug { "translation $translation" }
        return translation?.let {
            when {
                // "DEFAULT_KEY" takes precedence over the selected language, so a translation map
                // that carries it ignores the user's language choice.
                translation.containsKey("DEFAULT_KEY") -> translation["DEFAULT_KEY"]!!
                translation.containsKey(TicketManager.selectedLanguage) -> translation[TicketManager.selectedLanguage]!!
                translation.containsKey(TicketManager.fallbackLanguage) -> translation[TicketManager.fallbackLanguage]!!
                else -> ""
            }
        } ?: ""
    }

    private fun getFromPriceBasedOnChildren(blueprint: ParentProductBlueprint): Price {
        // Always returns 0.0 and ignores the blueprint.
        return Price(0.0)
    }

    private fun generateCustomProperties(blueprint: ParentProductBlueprint): JsonObject {
        val returnVal = mutableMapOf<String, Any>().apply {
            // Only a boolean true sets the property, so a false or absent flag leaves the object
            // empty.
            if (blueprint.configurableOptionsBlueprint?.containsKey("IsRelevantForContext") == true
                && blueprint.configurableOptionsBlueprint?.get("IsRelevantForContext")?.jsonPrimitive?.boolean == true
            ) {
                put("IsRelevantForContext", true)
            }
        }
        return toJsonObject(returnVal)
    }

    private fun generateProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject?,
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {
        // A null option list returns no options without looking up a validator.
        blueprintListObject ?: run {
            return emptyList()
        }
        // lastOrNull means that when several validators share a tariff key (compared ignoring
        // case), the one added last wins. With no match, the result is an empty list.
        return tariffValidators.lastOrNull {
            it.tariffKey.equals(blueprintObject.tariff, ignoreCase = true)
        }?.generateConfigurableAndCustomProductOptions(
            parentBlueprint = blueprintObject,
            customBlueprintListObject = blueprintListObject,
            isExternal = isExternal,
            areOptionsEnabled = areOptionsEnabled
        ) ?: emptyList()
    }

    private fun generateProductOptionsForChildProduct(
        blueprintListObject: JsonObject?,
        tariff: String?,
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>> {
        // Like generateProductOptions, but it calls generateCustomProductOptions and takes the
        // tariff as a string, so a null tariff matches no validator key.
        blueprintListObject ?: run {
            return emptyList()
        }
        return tariffValidators.lastOrNull {
            it.tariffKey.equals(tariff, ignoreCase = true)
        }?.generateCustomProductOptions(
            blueprintListObject = blueprintListObject,
            isExternal = isExternal,
            areOptionsEnabled = areOptionsEnabled
        ) ?: emptyList()
    }

    // Builds the product options for trip results from the blueprint's option list
    private fun generateTripResultsProductOptions(
        blPrint: ParentProductBlueprint,
        blueprintListObject: JsonObject?
    ): List<ProductOption<*>> {
        // A null option list yields no trip result options.
        blueprintListObject ?: run {
            return emptyList()
        }

        // Options are appended in a fixed key order, so their position in the result follows this
        // sequence and not the order of the JSON keys.
        val returnVal = mutableListOf<ProductOption<*>>().apply {
            if (blueprintListObject.containsKey("AuthorizationRequired")) {
                // The !! throws if "AuthorizationRequired" holds a non-boolean primitive; a JSON
                // null here fails inside jsonPrimitive.boolean before reaching !!.
                if (blueprintListObject["AuthorizationRequired"]?.jsonPrimitive?.boolean!!) {
                    add(AuthorizationPermissionProductionOption(value = null))
                }
            }
            if (blueprintListObject.containsKey("PriceLevel")) {
                blueprintListObject["PriceLevel"].let {
                    // Anything but a JsonObject with "Hidden" set adds the option
                    if (it !is JsonObject || !it.containsKey("Hidden") || !it["Hidden"]!!.jsonPrimitive.boolean) {
                        add(PriceLevelProductionOption(options = mutableListOf()))
                    }
                }
            }
            if (blueprintListObject.containsKey("Persons")) {
                // Only the first person count of each child is used, and duplicates are merged and
                // sorted, so children with persons [2], [1], [2,3] give options [1, 2]. first()
                // throws on an empty persons list.
                blPrint.childProducts.mapNotNull {
                    it.persons?.first()
                }.distinct().sorted().apply {
                    add(PassengerCountProductOption(options = this))
                }
            }
            if (blueprintListObject.containsKey("OriginStop")) {
                when (blueprintListObject["OriginStop"]) {
                    is JsonNull -> {
                        // A JSON null under OriginStop adds the option without a filter.
                        add(StartStopProductOption(stopInProduction = true))
                    }
                    // Only add if the "Hidden" flag is present and not set
                    else -> {
                        (blueprintListObject["OriginStop"] as JsonObject?).let {
                            // OriginStop: a missing "Hidden" key, or "Hidden" false, adds the
                            // option; only "Hidden" true skips it. A non-object, non-null value
                            // fails the cast and throws.
                            if (it?.containsKey("Hidden") != false && it?.get("Hidden")?.jsonPrimitive?.boolean != true) {
                                add(StartStopProductOption(stopInProduction = true).apply {
                                    (it?.get("Filter") as JsonObject?)?.let {
                                        // A "Filter" object is copied onto the option as a string
                                        // map; if it is absent, no filter is set.
                                        filter = it.toStringMap()
                                    }
                                })
                            }
                        }
                    }
                }
            }
            if (blueprintListObject.containsKey("DestinationStop")) {
                when (blueprintListObject["DestinationStop"]) {
                    is JsonNull -> {
                        add(EndStopProductOption(stopInProduction = true))
                    }
                    else -> {
                        (blueprintListObject["DestinationStop"] as JsonObject?).let {
                            // The Hidden rule matches OriginStop, but no "Filter" is copied onto
                            // the destination option.
                            if (it?.containsKey("Hidden") != false && it?.get("Hidden")?.jsonPrimitive?.boolean != true) {
                                add(EndStopProductOption(stopInProduction = true))
                            }
                        }
                    }
                }
            }
            if (blueprintListObject.containsKey("ValidFrom")) {
                // Both the date and its minimum are taken when this runs, so the earliest
                // selectable time is the moment of building.
                add(DateTimeProductOption.createFixedDateAndTime(date = DateTime(), minDate = DateTime()))
            }
            // Same rule as the zone checks below: a null value or a missing or false "Hidden" adds
            // the option, and only an object with "Hidden" true suppresses it.
            if (blueprintListObject.containsKey("RelationId")
                && (blueprintListObject["RelationId"] is JsonNull
                        || (blueprintListObject["RelationId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(RelationIdValueProductionOption(inProduction = true))
            }
            if (blueprintListObject.containsKey("OriginZoneName")
                && (blueprintListObject["OriginZoneName"] is JsonNull
                        || (blueprintListObject["OriginZoneName"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(OriginZoneNameProductOption(isEnabled = false))
            }
            if (blueprintListObject.containsKey("OriginZoneId")
                && (blueprintListObject["OriginZoneId"] is JsonNull
                        || (blueprintListObject["OriginZoneId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(OriginZoneIdProductOption(isEnabled = false))
            }
            if (blueprintListObject.containsKey("TargetZoneName")
                && (blueprintListObject["TargetZoneName"] is JsonNull
                        || (blueprintListObject["TargetZoneName"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(TargetZoneNameProductOption(isEnabled = false))
            }
            if (blueprintListObject.containsKey("TargetZoneId")
                && (blueprintListObject["TargetZoneId"] is JsonNull
                        || (blueprintListObject["TargetZoneId"] as JsonObject?)?.let {
                    it.containsKey("Hidden") && it["Hidden"]!!.jsonPrimitive.boolean
                } != true)
            ) {
                add(TargetZoneIdProductOption(isEnabled = false))
            }
            if (blueprintListObject.containsKey("EavCode")) {
                add(EavCodeProductOption(inProduction = true, isEnabled = false))
            }
            if (blueprintListObject.containsKey("PriceLevelCode")
                && blueprintListObject["PriceLevelCode"] !is JsonNull
            ) {
                // Because of let rather than ?.let, a null content still adds the option, with
                // null options and value.
                blueprintListObject["PriceLevelCode"]?.jsonPrimitive?.content.let {
                    add(PriceLevelCodeProductOption(options = it, inProduction = true, isEnabled = false, value = it))
                }
            }
            if (blueprintListObject.containsKey("AreaChoice")) {
                // Unlike PriceLevelCode, a JSON null here is not filtered out first. jsonPrimitive
                // accepts JsonNull, so the option is added with null content.
                blueprintListObject["AreaChoice"]?.jsonPrimitive?.content.let {
                    add(AreaChoiceProductOption(options = it, inProduction = true, isEnabled = false, value = it))
                }
            }
            if (blueprintListObject.containsKey("ProductNumber")) {
                add(ProductNumberProductOption(isEnabled = false))
            }
            if (blueprintListObject.containsKey("RouteAreas")) {
                add(RouteAreasProductOption(inProduction = true, isEnabled = false))
            }
            if (blueprintListObject.containsKey("TicketHolder")) {
                add(PassengerInfoProductOption())
            }
            if (blueprintListObject.containsKey("ExtraTariffArea")) {
                add(ExtraTariffAreasProductOption(inProduction = true, isEnabled = false, isMultiSelect = true))
            }
        }

        return returnVal
    }

    //endregion
}
