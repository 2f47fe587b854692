/*
 * Turns a ticket product, with its option lists and child variants, into a purchase order and
 * checks whether it can be bought. `Product` holds the options and the mutable selection state
 * (`selectedChild`, `activeChildProduct`, `mainTicketDetail`). `isPurchasable` validates that
 * state, and it also enables required options as a side effect. `generateOrder` finds options by
 * key and passes their `actualData` through the helper builders further down to fill an `Order`.
 */
package net.belteria.ticketing

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.blueprint.CreditRestrictions
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.extension.searchForProductOption

/**
 * Serializable ticket product; the `var` fields hold the user's current selection and are changed
 * after decoding.
 */
@Serializable
data class Product(
    val tariff: String? = "",
    val efaId: String = "",
    val description: String = "",
    val name: String = "",
    val shortDescription: String = "",
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    val configurableOptions: List<ProductOption<*>>,
    val customRequiredOptions: List<ProductOption<*>>,
    val customOptionalOptions: List<ProductOption<*>>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val creditRestrictions: CreditRestrictions? = null
) {

    /**
     * Declared outside the constructor, so every new instance starts with an empty object whatever
     * the constructor receives.
     */
    var customProperties: JsonObject = JsonObject(emptyMap())

    companion object {
        // Decodes with the shared ticketing `Json` settings; the result comes straight from the
        // decoder.
        fun fromJson(str: String): Product? = jsonTicketingParserEncodingDefaults.decodeFromString(
            serializer(),
            str
        )
    }

    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    /**
     * Fixed order of configurable, then required, then optional options; `deepEquals` compares by
     * position, so this order matters.
     */
    internal fun allProductOptions(): List<ProductOption<*>> = listOf(
        configurableOptions,
        customRequiredOptions,
        customOptionalOptions
    ).flatten()
}

fun Product.isPurchasable(): Boolean {
    // `none` over the negated check is true only when every configurable option is valid, and also
    // true for an empty list.
    val output = configurableOptions.none {
        (!it.isProductOptionValid()).also { x -> logger.debug { "Product Validation: $it value:$x" }  }
    }

    var getAllChildOptions = false
    // Required options are checked only after the configurable ones pass; otherwise
    // `getAllChildOptions` stays false and the result is false.
    if (output) {
        // options of the selected child come first; product options are only added if no option with the same key exists
        val childRequired = arrayListOf<ProductOption<*>>()
        selectedChild?.customRequiredOptions?.forEach {
            // Marks the option enabled before validation; this changes the shared option object
            // itself, not a copy.
            it.isEnabled = true
            childRequired.add(it)
        }
        customRequiredOptions.forEach {
            // Deduplicates by `optionKey`. If the child and the product both define "DateTime",
            // only the child's option is enabled and validated.
            if (!(childRequired.any { x -> x.optionKey == it.optionKey})) {
                it.isEnabled = true
                childRequired.add(it)
            }
        }
        getAllChildOptions = childRequired.none {
            (!it.isProductOptionValid()).also { x -> logger.debug {"Product Validation: $it value:$x" } }
        }
    }

    val allOptionals : MutableList<ProductOption<*>> = mutableListOf()
    selectedChild?.customOptionalOptions?.forEach {
        allOptionals.add(it)
    }
    customOptionalOptions.forEach {
        if (!(allOptionals.any { x -> x.optionKey == it.optionKey}))
            allOptionals.add(it)
    }

    // Validates the product's own optional options.
    val validOptionals = customOptionalOptions.none {
        (!it.isProductOptionValid()).also { x -> logger.debug { "Product Validation: $it value:$x" } }
    }
    return output && getAllChildOptions && validOptionals
}

private val logger: Logger = Logging.logger("Product")

/**
 * Compares pairwise by index, so lists holding the same options in a different order are unequal.
 */
fun List<ProductOption<*>>.deepEquals(other: List<ProductOption<*>>): Boolean {
    if (this.isEmpty() && other.isEmpty()) return true
    if (this.size != other.size) return false
    return this.asSequence().mapIndexed { index, elem ->
        elem.isEqualForChecking(other[index])
    }
        .none { it.not() }
}

/**
 * Matches on `efaId`, `name`, `fromPrice` and every option in `allProductOptions` order; a null
 * `other` never matches.
 */
fun Product.isEqualForChecking(other:Product?) : Boolean {
    if (other == null) { return false}
    return this.efaId == other.efaId &&
            this.name == other.name &&
            this.fromPrice == other.fromPrice &&
            this.allProductOptions().deepEquals(other.allProductOptions())

}

fun Product.generateOrder(): Order {

    // Options are looked up by key; a missing option gives null, and later fields then fall back
    // to empty strings.
    val startstopOption = this.searchForProductOption("StartStop") as StartStopProductOption?

    var departureStationId : String? = null
    var departureStationName : String? = null

    if (startstopOption != null) {
        departureStationId = startstopOption.actualData?.id
        departureStationName = startstopOption.actualData?.name

        // Appends the place only when it is present. For example, name "Central" with place "Old
        // Town" becomes "Central, Old Town".
        if(startstopOption.actualData?.placeName.isNullOrEmpty().not()){
            departureStationName = "$departureStationName, ${startstopOption.actualData?.placeName}"
        }
    }

    val dateTimeOption = searchForProductOption("DateTime") as DateTimeProductOption?

    val priceOption = searchForProductOption("PriceLevel") as PriceLevelProductionOption?
    val passengerInfoOption = searchForProductOption("PassengerInfo") as PassengerInfoProductOption?
    val cardNumberOption = searchForProductOption("EavCode") as EavCodeProductOption?
    val photoNumberOption = searchForProductOption("ProductNumber") as ProductNumberProductOption?
    val originZoneIdOption = searchForProductOption("OriginZoneId") as OriginZoneIdProductOption?
    val originZoneNameOption = searchForProductOption("OriginZoneName") as OriginZoneNameProductOption?
    val targetZoneIdOption = searchForProductOption("TargetZoneId") as TargetZoneIdProductOption?
    val targetZoneNameOption = searchForProductOption("TargetZoneName") as TargetZoneNameProductOption?
    val areaOption = searchForProductOption("AreaChoice") as AreaChoiceProductOption?

    val productId = mainTicketDetail?.properties?.get("productID")
    logger.debug { "RequestedDataTime: ${dateTimeOption}" }
    logger.debug { "GenerateOrder Product: $this" }
    // The first twelve arguments are positional and follow `Order`'s constructor order.
    val order = Order(
        activeChildProduct?.efaId,
        activeChildProduct?.name ?: name,
        tariff?.lowercase(Locale.ROOT),
        departureStationId ?: "",
        departureStationName ?: "",
        activeChildProduct?.areaNumber,
        generateDateTime(dateTimeOption),
        if(activeChildProduct?.ticketDetail?.validTo.isNullOrEmpty()) "" else activeChildProduct?.ticketDetail?.validTo,
        activeChildProduct?.price?.total,
        activeChildProduct?.ticketDetail?.taxPercent,
        if(totalCredit > 1) totalCredit else 0,
        if(totalCredit > 1) activeChildProduct?.useQuota ?: 1 else 0,
        priceLevel = priceOption?.actualData?.value ?: "",
        ticketClass = this.efaId,
        purchaseUser = generateUserMap(passengerInfoOption),
        purchaseTicketDetail = generatePurchaseTicketDetail(this),
        eavCode = cardNumberOption?.actualData ?: "",
        productNumber =  if(photoNumberOption?.actualData.isNullOrEmpty()) "" else productId,
        timeValidity = genereateTimeValidity(activeChildProduct?.ticketDetail?.timeValidity),
        zoneName = originZoneNameOption?.actualData ?: "",
        zone = originZoneIdOption?.actualData ?: "",
        targetZoneName = targetZoneNameOption?.actualData ?: "",
        targetZone = targetZoneIdOption?.actualData ?: "",
        areaChoice = areaOption?.actualData ?: "",
    )
    println("Created Order: $order")
    return order
}

/**
 * Returns "" when the option or its data is missing; otherwise returns the option's
 * `orderDateTime`, or the current time when that is null.
 */
fun generateDateTime(requestedDateTime: DateTimeProductOption?): String {
    if (requestedDateTime == null) {
        return ""
    }

    val requestedTime: DateTime = requestedDateTime.actualData ?: return ""

    // Only fixed-time and month-year options are checked for a past date.
    if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_TIME || requestedDateTime.type == DateTimeProductOption.Type.MONTH_YEAR) {
        val currentTime = DateTime()
        val compareValue = currentTime.compareTo(requestedTime)

        // A requested time 20 minutes in the past returns now. At 10 minutes past, the code falls
        // through to `orderDateTime`, not to the requested time.
        if (compareValue > 0) {
            if (currentTime.secondsSince1970 - requestedTime.secondsSince1970 > (15 * 60)) { // Defined: if the offset is larger than 15mins the date should be set by current time
                return DateTime().toString()
            }
        }
    }

    val orderDateTime = requestedDateTime.orderDateTime ?: DateTime()
    return orderDateTime.toString()
}

/**
 * Maps validity names to order codes, from "SINGLE" = 1 up to "YEAR" = 7; null or any other value
 * gives 0.
 */
fun genereateTimeValidity(timeValidity: String?) : Int {
    return when (timeValidity) {
        "SINGLE" -> {
            1
        }
        "MULTIPLE" -> {
            2
        }
        "DAY" -> {
            3
        }
        "WEEK" -> {
            4
        }
        "MONTH" -> {
            5
        }
        "HALFYEAR" -> {
            6
        }
        "YEAR" -> {
            7
        }
        else -> { 0 }
    }

}


/**
 * Copies non-empty tariff and route area lists into a new detail.
 */
fun generatePurchaseTicketDetail(product: Product) : PurchaseTicketDetail? {
    val ticketDetail = PurchaseTicketDetail()

    val extraTariffAreasOption = product.searchForProductOption("ExtraTariffAreas") as ExtraTariffAreasProductOption?
    if (extraTariffAreasOption != null) {
        val tariffAreas = extraTariffAreasOption.actualData
        if (tariffAreas?.isEmpty() == false) {
            ticketDetail.tariffAreas = tariffAreas
        }
    }

    val routeAreasOption = product.searchForProductOption("RouteAreas") as RouteAreasProductOption?
    if (routeAreasOption != null) {
        val routeAreas = routeAreasOption.actualData
        if (routeAreas?.isEmpty() == false) {
            ticketDetail.routeAreas = routeAreas
        }
    }

    // Returns null when neither list was set, so the order then carries no ticket detail.
    if (ticketDetail.routeAreas.isNullOrEmpty() && ticketDetail.tariffAreas.isNullOrEmpty()) {
        return null
    }

    return ticketDetail

}

/**
 * Returns null when there is no passenger option or it has no data. Missing names or birth date
 * become "", and a gender other than female or male gives "".
 */
fun generateUserMap(passengerInfoProductOption: PassengerInfoProductOption?): Map<String, String>? {
    val passengerInfoMap = HashMap<String, String>()
    val passengerInfo = passengerInfoProductOption?.actualData ?: return null
    passengerInfoMap["LastName"] = passengerInfo.lastName ?: ""
    passengerInfoMap["FirstName"] = passengerInfo.firstName ?: ""
    passengerInfoMap["Dob"] = passengerInfo.birthDate?.toString() ?: ""
    passengerInfoMap["Gender"] = when(passengerInfo.gender) {
        Gender.FEMALE -> "f"
        Gender.MALE -> "m"
        else -> ""
    }
    return passengerInfoMap
}
