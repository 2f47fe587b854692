/*
 * Base for typed product options: subclasses supply data, flags and a validate check, and
 * isProductOptionValid chooses the check. Fixed options must keep their initial value, while other
 * options pass if validate succeeds or they are optional.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
abstract class ProductOption<ActualData> {
    open var isEnabled: Boolean = true
    abstract var actualData: ActualData?
    abstract val initialData: ActualData?
    abstract val optionKey: String
    abstract val optionSubType: String
    abstract val isFixed: Boolean
    abstract val isOptional: Boolean
    abstract val isVisible: Boolean

    protected abstract fun validate(): Boolean

    protected fun validateFixed(): Boolean {
        when (actualData) {
            null -> {
                // no value chosen yet: take over the fixed initial value
                actualData = initialData
                return true
            }

            // Matched by equals: with initialData "A", null becomes "A" and passes, "A" passes,
            // "B" fails.
            initialData -> {
                // ok
                return true
            }

            else -> {
                // fixed data is modified --> error!
                return false
            }
        }
    }

    internal fun isProductOptionValid(): Boolean {
        val isValid = when {
            isFixed -> {
                val valid = validateFixed()
                productOptionLogger.debug { "Validation: $this value:$valid" }
                valid
            }

            // Optional options pass even when validate fails; validate still runs first.
            validate() || isOptional -> true
            else -> false
        }

        return isValid
    }

}
