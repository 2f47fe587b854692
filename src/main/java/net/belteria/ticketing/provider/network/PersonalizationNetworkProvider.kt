/*
 * Defines, as suspend operations on a personalization service, how to read, save, favourite,
 * remove and delete a user's products and entitlements, and how to upload a permit image. Saving
 * and favouriting take a whole Product with the user's numeric id. Removing and deleting take only
 * the stored item's string id.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.http.personalization.PersonalizationBackend

/**
 * Calls that return a Pair report either a value or a BelteriaError, while a null Pair means no
 * outcome at all. Every call needs the caller's access token.
 */
abstract class PersonalizationNetworkProvider {
    /**
     * Implementations supply this, and as a var it can be replaced after construction.
     */
    abstract var personalizationBackend: PersonalizationBackend
    /**
     * Returns the list bare, so null is its only failure signal.
     */
    abstract suspend fun requestTicketEntitlements(accessToken : String): List<TicketEntitlement>?
    abstract suspend fun requestSavedExternalProducts(accessToken : String): Pair<List<PersonalizationTicket>?, BelteriaError?>?
    abstract suspend fun getFavouriteProducts(accessToken : String): Pair<List<PersonalizationTicket>?, BelteriaError?>?
    abstract suspend fun saveExternalProduct(product : Product, userId: Long, accessToken : String): Pair<PersonalizationTicket?, BelteriaError?>?
    abstract suspend fun addFavouriteProduct(product : Product, userId: Long, accessToken : String): Pair<PersonalizationTicket?, BelteriaError?>?
    abstract suspend fun removeFavouriteProduct(favouriteProductId : String, accessToken : String): Pair<String?, BelteriaError?>?
    abstract suspend fun deleteExternalProduct(externalProductId: String, accessToken : String): Pair<String?, BelteriaError?>?
    abstract suspend fun uploadPermitImage(imageByteArray: ByteArray, accessToken : String): List<Long>?
}
