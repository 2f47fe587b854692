/*
 * Returns a constant call-signature string for getBestPrice, built only when invoked.
 */
package net.belteria.cibo

internal object BestPriceSignature : Function0<String> {
    override fun invoke() = "getBestPrice(from:to:callback:)"
}
