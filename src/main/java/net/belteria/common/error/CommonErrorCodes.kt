/*
 * Named numeric error codes; fromInt maps any unmatched number, such as 2, to InternalError.
 */
package net.belteria.common.error

enum class CommonErrorCodes(val code: Int) {
    InternalError(1),
    NoInternetConnection(3),
    RequestTimeOut(4),
    Unauthorized(9),
    AccessTokenExpired(10);

    companion object {
        fun fromInt(code: Int): CommonErrorCodes {
            // Searches all cases linearly.
            return CommonErrorCodes.values().firstOrNull { it.code == code } ?: CommonErrorCodes.InternalError
        }
    }
}
