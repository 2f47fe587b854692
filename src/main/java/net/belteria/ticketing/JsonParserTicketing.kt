/*
 * Builds the shared kotlinx.serialization setup for ticketing JSON. One serializers module maps
 * each listed concrete subclass of ProductOption, ValidationError and MyTicket to its generated
 * serializer. Two Json instances are built on that module. Values handled through one of those
 * base types can be matched only against the subclasses registered here. The two instances share
 * every setting except that the second also writes properties still holding their default values.
 */
package net.belteria.ticketing

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket

/**
 * When a value goes through a base type's polymorphic serializer, a subclass missing from that
 * base's block cannot be matched and serialization fails with a SerializationException, so each
 * new subtype has to be registered here too.
 */
val messageModule = SerializersModule {
    polymorphic(ProductOption::class) {
        subclass(
            PriceLevelProductionOption::class,
            serializer<PriceLevelProductionOption>()
        )
        subclass(
            StartStopProductOption::class,
            serializer<StartStopProductOption>()
        )
        subclass(
            DateTimeProductOption::class,
            serializer<DateTimeProductOption>()
        )
        subclass(
            PassengerInfoProductOption::class,
            serializer<PassengerInfoProductOption>()
        )
        subclass(
            PassengerCountProductOption::class,
            serializer<PassengerCountProductOption>()
        )
        subclass(
            PassengerTypeProductOption::class,
            serializer<PassengerTypeProductOption>()
        )
        subclass(
            RelationIdProductInstanceProductionOption::class,
            serializer<RelationIdProductInstanceProductionOption>()
        )
        subclass(
            RelationIdStopZoneProductionOption::class,
            serializer<RelationIdStopZoneProductionOption>()
        )
        subclass(
            RelationIdValueProductionOption::class,
            serializer<RelationIdValueProductionOption>()
        )
        subclass(
            RelationIdTicketTypeProductionOption::class,
            serializer<RelationIdTicketTypeProductionOption>()
        )
        subclass(
            RelationIdTicketProductProductOption::class,
            serializer<RelationIdTicketProductProductOption>()
        )
        subclass(
            RelationIdTariffAreaProductOption::class,
            serializer<RelationIdTariffAreaProductOption>()
        )
        subclass(
            AuthorizationPermissionProductionOption::class,
            serializer<AuthorizationPermissionProductionOption>()
        )
        subclass(
            EavCodeProductOption::class,
            serializer<EavCodeProductOption>()
        )
        subclass(
            ExtraTariffAreasProductOption::class,
            serializer<ExtraTariffAreasProductOption>()
        )
        subclass(
            ProductNumberProductOption::class,
            serializer<ProductNumberProductOption>()
        )
        subclass(
            RouteAreasProductOption::class,
            serializer<RouteAreasProductOption>()
        )
        subclass(
            OriginZoneNameProductOption::class,
            serializer<OriginZoneNameProductOption>()
        )
        subclass(
            OriginZoneIdProductOption::class,
            serializer<OriginZoneIdProductOption>()
        )
        subclass(
            AreaChoiceProductOption::class,
            serializer<AreaChoiceProductOption>()
        )
        subclass(
            TargetZoneNameProductOption::class,
            serializer<TargetZoneNameProductOption>()
        )
        subclass(
            TargetZoneIdProductOption::class,
            serializer<TargetZoneIdProductOption>()
        )
        subclass(
            EndStopProductOption::class,
            serializer<EndStopProductOption>()
        )

    }

    polymorphic(ValidationError::class) {
        subclass(
            ValidationError.ProductIsCorrupted::class,
            serializer<ValidationError.ProductIsCorrupted>()
        )
    }

    // A value typed as MyTicket is decoded as either a purchased or a credit ticket, chosen by the
    // serial name at the head of its array.
    polymorphic(MyTicket::class) {
        subclass(
            PurchasedMyTicket::class,
            serializer<PurchasedMyTicket>()
        )
        subclass(
            CreditMyTicket::class,
            serializer<CreditMyTicket>()
        )
    }

}

val jsonTicketingParser = Json {
    serializersModule = messageModule
    // Keys that no property matches are skipped instead of failing, lenient mode accepts unquoted
    // keys and string values, and special floats let NaN and Infinity pass in both directions.
    ignoreUnknownKeys = true
    isLenient = true
    // Polymorphic values are written as a two-element array, the subclass's serial name followed
    // by its object, as in ["name", {...}], rather than as a type key inside the object. Input
    // must use the same shape.
    useArrayPolymorphism = true
    allowSpecialFloatingPointValues = true
}

/**
 * Differs from jsonTicketingParser only by encodeDefaults. Properties equal to their declared
 * defaults are written out, while the first parser omits them. Decoding behaves the same for both.
 */
val jsonTicketingParserEncodingDefaults = Json {
    encodeDefaults = true
    serializersModule = messageModule
    ignoreUnknownKeys = true
    isLenient = true
    useArrayPolymorphism = true
    allowSpecialFloatingPointValues = true
}
