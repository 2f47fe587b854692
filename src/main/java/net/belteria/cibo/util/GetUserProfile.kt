/*
 * Fetches the user's first payment provider with an access token, then uses that provider's name
 * to request the user's payment data.
 */
package net.belteria.cibo.util

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CiCoRequest
import net.belteria.cibo.http.cibo.UserPaymentInformationRequest
import net.belteria.cibo.http.cibo.UserPaymentProviderRequest

/**
 * Throws ErrorException if the request reports an error; a missing body or an empty provider list
 * gives null instead.
 */
internal suspend fun getUserPaymentProvider(
    config: Configuration,
    accessToken: String
): UserPaymentProviderRequest.PaymentProvider? =
    UserPaymentProviderRequest()
        .run(config, accessToken)
        .also { result: CiCoRequest.Result<UserPaymentProviderRequest.Response> ->
            result.error()?.let { throw ErrorException(it) }
        }
        .data
        ?.paymentProvider
        ?.firstOrNull()


private suspend fun getUserPaymentData(
    config: Configuration,
    accessToken: String
): UserPaymentInformationRequest.PaymentData? {
    // The inner run call is the new request's own run, so no provider means null with no second
    // request.
    return getUserPaymentProvider(config, accessToken)
        ?.run { UserPaymentInformationRequest(this.paymentProvider.name) }
        ?.run { run(config, accessToken) }
        ?.data
        ?.paymentData
}
