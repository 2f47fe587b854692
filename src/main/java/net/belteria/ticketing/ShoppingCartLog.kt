/*
 * Singleton log supplier that reads VRRTicketManager's shared companion shopping cart afresh each
 * time it is invoked.
 */
package net.belteria.ticketing

internal object ShoppingCartLog: () -> Any {
    override fun invoke() = "shoppingCart: ${VRRTicketManager.shoppingCart}"
}
