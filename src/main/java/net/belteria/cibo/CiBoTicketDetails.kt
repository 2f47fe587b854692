/*
 * Describes a priced ticket as a tree of serializable data classes whose properties map to
 * PascalCase JSON keys through @SerialName, so Kotlin property names can change without changing
 * the wire format. A ticket holds trips, and each trip holds its per-tariff price entries and
 * separate passenger lists for adults, children and bikes. Encoding goes through toJson, and
 * decoding uses the generated serializers of the same classes.
 */
package net.belteria.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property without a default is required when decoding, so input that lacks a key such as
 * "Refund" fails with a serialization exception instead of yielding zero.
 */
@Serializable
data class CiBoTicketDetails(
    @SerialName("ID") val id: Long,
    @SerialName("Origin") val origin: String,
    @SerialName("Departure") val departure: String,
    @SerialName("Destination") val destination: String,
    @SerialName("Arrival") val arrival: String,
    @SerialName("Price") val price: Double,
    @SerialName("Refund") val refund: Double,
    @SerialName("Trips") val trips: List<Trip>,
) {
    /**
     * Encodes with the shared json instance, so its settings decide the output formatting and
     * whether default-valued fields, such as a null TripCapType, are written.
     */
    fun toJson(): String = json.encodeToString(serializer(), this)
    
    /**
     * TripCapType is the only optional key in a trip and decodes to null when absent, while
     * TripCapPrice and PriceWithTripCap stay required.
     */
    @Serializable
    data class Trip(
        @SerialName("TimeOrigin") val timeOrigin: String,
        @SerialName("StopOrigin") val stopOrigin: String,
        @SerialName("StopNameOrigin") val stopNameOrigin: String,
        @SerialName("TimeDestination") val timeDestination: String,
        @SerialName("StopDestination") val stopDestination: String,
        @SerialName("StopNameDestination") val stopNameDestination: String,
        @SerialName("JourneyTariff") val journeyTariff: String,
        @SerialName("JourneyTariffOrigin") val journeyTariffOrigin: String,
        @SerialName("ServiceClass") val serviceClass: Int,
        @SerialName("BasePrice") val basePrice: Double,
        @SerialName("PeriodOfValidity") val periodOfValidity: Long,
        @SerialName("LinearDistance") val linearDistance: Double,
        @SerialName("DurationOfTrip") val durationOfTrip: Long,
        @SerialName("TripPricePercentage") val tripPricePercentage: List<TripPricePercentage>,
        @SerialName("PriceWithoutTripCap") val priceWithoutTripCap: Double,
        @SerialName("TripCapType") val tripCapType: String? = null,
        @SerialName("TripCapPrice") val tripCapPrice: Double,
        @SerialName("PriceWithTripCap") val priceWithTripCap: Double,
        @SerialName("Adults") val adults: List<PassengerInfo>,
        @SerialName("Children") val children: List<PassengerInfo>,
        @SerialName("Bikes") val bikes: List<PassengerInfo>,
        @SerialName("PRReduction") val prReduction: Boolean,
    )

    /**
     * Each entry pairs a tariff with its per-kilometre price and a percent value, and a trip lists
     * them under TripPricePercentage.
     */
    @Serializable
    data class TripPricePercentage(
        @SerialName("Tariff") val tariff: String,
        @SerialName("KmPrice") val kmPrice: Double,
        @SerialName("Percent") val percent: Double,
    )

    /**
     * Shared by the adult, child and bike lists; ProductNumber and NRWCapUsed may be missing from
     * input, and they then decode as null and false.
     */
    @Serializable
    data class PassengerInfo(
        @SerialName("Number") val number: Int,
        @SerialName("CommunityCap") val communityCap: Double,
        @SerialName("CommunitySumBefore") val communitySumBefore: Double,
        @SerialName("AuthorityCap") val authorityCap: Double,
        @SerialName("AuthoritySumBefore") val authoritySumBefore: Double,
        @SerialName("CountryCap") val countryCap: Double,
        @SerialName("CountrySumBefore") val countrySumBefore: Double,
        @SerialName("PartialTripPrice") val partialTripPrice: Double,
        @SerialName("Percent") val percent: Double,
        @SerialName("ProductNumber") val productNumber: String? = null,
        @SerialName("NRWCapUsed") val nrwCapUsed: Boolean = false,
    )
}
