/*
 * Maps product data form failures to stable integer codes, starting at 0.
 */
package net.belteria.ticketing.error

enum class ProductDataFormErrorCodes(val code: Int) {
    InternalError(0),
    NotValidEfaId(1),
    NoMatchingProduct(2),
    EmptyValidFromDate(3),
    EmptyPriceLevel(4),
    EmptyRelationArea(5),
    EmptyAreaNumber(6),
    UseQuotaIsLessThanOne(7),
    NotValidTariff(8);

    companion object {
        /**
         * Scans the entries in order, so an unknown code such as 42 falls back to InternalError
         * (0).
         */
        fun fromInt(code: Int): ProductDataFormErrorCodes {
            for (v in values()) if (v.code == code) return v
            return InternalError
        }
    }
}
