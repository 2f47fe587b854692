/*
 * Wraps the personalization backend's HTTP calls for ticket entitlements, entitlement image
 * uploads, saved external products and favourite products. Each method logs at debug level, builds
 * a request object and runs it against personalizationBackend.baseUrl with the caller's access
 * token, reading the URL at call time, so replacing the backend changes later requests.
 * Entitlement and upload calls reduce failures to empty lists, while the product calls return a
 * Pair of data and BelteriaError. Saved external products are sent with usage 2 and favourites
 * with usage 0, which is also the filter value used when listing favourites.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.extension.toPersonalizationTicket
import net.belteria.ticketing.http.personalization.DeleteFavouriteProductRequest
import net.belteria.ticketing.http.personalization.DeleteSavedExternalProductRequest
import net.belteria.ticketing.http.personalization.GetFavouriteProductsRequest
import net.belteria.ticketing.http.personalization.GetSavedExternalProductsRequest
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.personalization.SaveExternalProductRequest
import net.belteria.ticketing.http.personalization.SaveFavouriteProductRequest
import net.belteria.ticketing.http.personalization.TicketPermissionsRequest
import net.belteria.ticketing.http.personalization.UploadTicketEntitlementImageRequest

/**
 * The backend is a mutable override, so it can be swapped between calls without rebuilding the
 * provider.
 */
class DefaultPersonalizationNetworkProvider(
    override var personalizationBackend: PersonalizationBackend
) : PersonalizationNetworkProvider() {
    /**
     * Log tag is fixed to the class name as a string.
     */
    private val logger: Logger = Logging.logger("DefaultPersonalizationNetworkProvider")

    override suspend fun requestTicketEntitlements(accessToken: String): List<TicketEntitlement> {
        // The token itself is never written to the log.
        logger.debug { "AccessToken: <redacted>" }
        // The OData query expands each entitlement's Ticket and selects five fields; the backslash
        // stops Kotlin from reading $expand and $select as string templates, so a literal dollar
        // sign reaches the server.
        val result = TicketPermissionsRequest().run(
            fullUrl = "${personalizationBackend.baseUrl}/OData/TicketEntitlement/?\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil",
            accessToken = accessToken
        )
        // Missing data and a missing entitlements list both become an empty list, so callers
        // cannot tell a failed request from a user with no entitlements.
        return result.data?.entitlements ?: emptyList()
    }

    override suspend fun uploadPermitImage(
        imageByteArray: ByteArray,
        accessToken: String
    ): List<Long> {
        logger.debug { "AccessToken: <redacted>" }
        // Unlike the entitlement call, this request receives only the base URL and builds its own
        // path.
        val result = UploadTicketEntitlementImageRequest(payload = imageByteArray).run(
            baseUrl = personalizationBackend.baseUrl,
            accessToken = accessToken
        )
        // As above, a null response or null uploadId yields an empty list rather than an error.
        return result.data?.uploadId ?: emptyList()
    }

    override suspend fun saveExternalProduct(
        product: Product,
        userId: Long,
        accessToken: String
    ): Pair<PersonalizationTicket?, BelteriaError?> {
        logger.debug { "AccessToken: <redacted>" }
        // The product is converted with usage = 2, the value that marks a saved external product
        // rather than a favourite.
        val result =
            SaveExternalProductRequest(
                product.toPersonalizationTicket(
                    userId = userId,
                    usage = 2
                )
            ).run(
                baseUrl = personalizationBackend.baseUrl,
                accessToken = accessToken
            )
        val error = result.error()
        // Data is only passed on when the request reported no error.
        return if (error == null && result.data != null) {
            Pair(first = result.data, second = null)
        } else {
            Pair(first = null, second = error)
        }
    }

    override suspend fun requestSavedExternalProducts(accessToken: String): Pair<List<PersonalizationTicket>?, BelteriaError?> {
        logger.debug { "AccessToken: <redacted>" }
        val result = GetSavedExternalProductsRequest().run(
            baseUrl = personalizationBackend.baseUrl,
            accessToken = accessToken
        )
        val error = result.error()
        // With no error but a response whose tickets field is null, the result is Pair(null,
        // null), so callers must handle both parts being null.
        return if (error == null && result.data != null) {
            Pair(first = result.data?.tickets, second = null)
        } else {
            Pair(first = null, second = error)
        }
    }

    override suspend fun deleteExternalProduct(
        externalProductId: String,
        accessToken: String
    ): Pair<String?, BelteriaError?> {
        logger.debug { "AccessToken: <redacted>" }
        // The id is inserted verbatim into the OData key segment, e.g. "abc" gives
        // .../OData/Ticket(abc).
        val result = DeleteSavedExternalProductRequest().run(
            fullUrl = "${personalizationBackend.baseUrl}/OData/Ticket($externalProductId)",
            accessToken = accessToken
        )
        // Data and error are both passed through unchanged, so both may be set or both null;
        // unlike the save and list calls, no either-or rule is applied here.
        val error = result.error()
        return Pair(
            first = result.data,
            second = error
        )
    }

    override suspend fun addFavouriteProduct(
        product: Product,
        userId: Long,
        accessToken: String
    ): Pair<PersonalizationTicket?, BelteriaError?> {
        // The message builds a second PersonalizationTicket from the product just to print it
        // together with the target URL.
        logger.debug {
            "addFavouriteProduct: ${
                product.toPersonalizationTicket(
                    userId = userId,
                    usage = 0
                )
            }, FullUrl:${personalizationBackend.baseUrl}/OData/Ticket"
        }
        // Favourite requests use the fullUrl plus BearerTokenAuth form of run, and read the error
        // through the error property instead of error().
        val result =
            SaveFavouriteProductRequest(
                product.toPersonalizationTicket(
                    userId = userId,
                    usage = 0
                )
            ).run(
                fullUrl = "${personalizationBackend.baseUrl}/OData/Ticket",
                auth = BearerTokenAuth(
                    accessToken = accessToken
                )
            )
        // Both parts of the result are returned as they came back, with no either-or check.
        return Pair(
            first = result.data,
            second = result.error
        )
    }

    override suspend fun removeFavouriteProduct(
        favouriteProductId: String,
        accessToken: String
    ): Pair<String?, BelteriaError?> {
        logger.debug {
            "getFavouriteProducts: ${personalizationBackend.baseUrl}/OData/Ticket/?" +
                    "\$count=true&" +
                    "\$filter=(Usage eq 0)&" +
                    "\$orderby=Created desc&" +
                    "\$skip=0"
        }
        // The favourite id fills the same Ticket(id) key segment used for deleting external
        // products.
        val result =
            DeleteFavouriteProductRequest().run(
                fullUrl = "${personalizationBackend.baseUrl}/OData/Ticket($favouriteProductId)",
                auth = BearerTokenAuth(
                    accessToken = accessToken
                )
            )
        return Pair(
            first = result.data,
            second = result.error
        )
    }

    override suspend fun getFavouriteProducts(accessToken: String): Pair<List<PersonalizationTicket>?, BelteriaError?> {
        logger.debug {
            "getFavouriteProducts: ${personalizationBackend.baseUrl}/OData/Ticket/?" +
                    "\$count=true&" +
                    "\$filter=(Usage eq 0)&" +
                    "\$orderby=Created desc&" +
                    "\$skip=0"
        }
        // The query counts matches, keeps only usage 0 tickets (the value addFavouriteProduct
        // writes), sorts newest first and skips none.
        val result =
            GetFavouriteProductsRequest().run(
                fullUrl = "${personalizationBackend.baseUrl}/OData/Ticket/?" +
                        "\$count=true&" +
                        "\$filter=(Usage eq 0)&" +
                        "\$orderby=Created desc&" +
                        "\$skip=0",
                auth = BearerTokenAuth(
                    accessToken = accessToken
                )
            )
        // A null response gives a null list here rather than an empty one.
        return Pair(
            first = result.data?.tickets,
            second = result.error
        )
    }

}
