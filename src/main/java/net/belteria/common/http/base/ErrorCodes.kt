/*
 * Named error constants, each with a numeric code, plus a lookup from code back to constant.
 */
package net.belteria.common.http.base

enum class ErrorCodes (val code: Int) {
    InternalError(code = 1),
    NoInternetConnection(code = 3),
    RequestTimeOut(code = 4),
    Unauthorized(code = 9),
    AccessTokenExpired(code = 10),
    ;

    companion object {
        fun fromInt(code: Int): ErrorCodes {
            val errorCodes = values()

            for (errorCode in errorCodes) {
                if (errorCode.code == code) {
                    return errorCode
                }
            }
            // A code with no match, such as 2 or 0, resolves to InternalError instead of throwing.
            return InternalError
        }
    }
}
