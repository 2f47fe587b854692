/*
 * Integer codes for ticketing failures, numbered 1 to 14.
 */
package net.belteria.ticketing.error

enum class TicketingErrorCodes(val code: Int) {
    /**
     * Here InternalError is 1, not 0 as in ProductDataFormErrorCodes, so code 0 matches no entry.
     */
    InternalError(1),
    NotValidStop(2),
    ProductCorrupted(3),
    NoTicketAvailableWithTheID(4),
    NotValidCombination(5),
    NotValidTariff(6),
    TicketDetailsNotAvailable(7),
    NotLoggedIn(8),
    NotEnoughCredit(9),
    ProductNotPurchasable(10),
    NotMatchingProduct(11),
    NotDirectlyPurchasableProduct(12),
    StopIsNotMatchingThePriceLevel(13),
    AreaIsNotMatchingThePriceLevel(14);

    companion object {
        /**
         * Any unmatched value, for example 0 or 15, returns InternalError.
         */
        fun fromInt(code: Int): TicketingErrorCodes {
            for (v in values()) if (v.code == code) return v
            return InternalError
        }
    }
}
