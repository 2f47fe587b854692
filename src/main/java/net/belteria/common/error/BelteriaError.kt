package net.belteria.common.error

import kotlinx.serialization.Serializable

/**
 * Base of the errors the library reports (CommonError and the errors of other packages); each
 * names its origin in tag.
 */
@Serializable
abstract class BelteriaError {
    abstract val code: Int
    abstract val message: String
    abstract val tag: String

    /**
     * Each subclass writes its own JSON form.
     */
    abstract fun toJson(): String
}
