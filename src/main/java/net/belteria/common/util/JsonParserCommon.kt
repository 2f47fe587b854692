package net.belteria.common.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError

/**
 * CommonError is the only registered subclass, so decoding any other BelteriaError subtype fails.
 */
private val messageModule = SerializersModule {
    polymorphic(BelteriaError::class) {
        subclass(CommonError::class)
    }
}

val jsonCommonParser = Json {
    serializersModule = messageModule
    ignoreUnknownKeys = true
    isLenient = true
    // Polymorphic values are read as [typeName, object] arrays, not as a type field inside the
    // object.
    useArrayPolymorphism = true
    allowSpecialFloatingPointValues = true
}

/**
 * Reads JSON leniently and skips keys the classes do not declare.
 */
val jsonNonstrict = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
