/*
 * Renders a product into an "Original product" log line each time it is invoked.
 */
package net.belteria.ticketing

internal class OriginalProductLog(
    private val originalProduct: Product
): () -> Any {
    override fun invoke() = "Original product: $originalProduct"
}
