package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * The shopping cart should be handled like an array in the SDK without any persistence in the background.
 * To implement the persistence, you can use the toJson and fromJson method, to store the cart in a local seted storage.
 */
@Serializable
class ShoppingCart {

    /**
     * Private and serialized with the cart, so toJson and fromJson round-trip the items.
     */
    private val cartItems: MutableList<ShoppingCartItem> = mutableListOf()

    var voucher: Voucher? = null

    /**
     * The list of all items in the shopping cart.
     * @return the [List] of all items in the shopping cart
     */
    fun getShoppingCartItems() = cartItems.toList()

    /**
     * Add a [ShoppingCartItem] to the shopping cart.
     * @param item the [ShoppingCartItem] that will be added to the cart
     * @return true if the Item could be successfully added to the shopping cart
     */
    fun addToShoppingCart(item: ShoppingCartItem) = cartItems.add(item)

    fun clearShoppingCart() = cartItems.clear()

    /**
     * Matches by id, not by equality, so every item sharing that id is removed and true is
     * returned if any was.
     */
    fun removeItem(item: ShoppingCartItem) = cartItems.removeAll { it.id == item.id }

    fun isEmpty(): Boolean{
        return cartItems.isEmpty()
    }

    companion object {
        /**
         * Any failure while decoding, including malformed JSON, is swallowed and yields null
         * instead of throwing.
         */
        fun fromJson(str: String): ShoppingCart? {
            try {
                return jsonTicketingParserEncodingDefaults.decodeFromString(
                    serializer(),
                    str
                )
            } catch (e: Throwable) { }
            return null
        }
    }

    /**
     * Uses the same parser as fromJson, so stored output can be read back.
     */
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

}
