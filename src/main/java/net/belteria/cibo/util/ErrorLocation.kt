package net.belteria.cibo.util

/**
 * Where an error arose; its name keys the location-specific texts of an [I18nSource]
 * ("Error_<code>_<location>").
 */
enum class ErrorLocation {
    /**
     * Renaming an entry changes the "Error_<code>_<location>" keys it selects.
     */
    CheckIn,
    CheckOut,
    CheckInCancel,
}
