/*
 * Renders a product into a "Product After Validation" log line when invoked.
 */
package net.belteria.ticketing

internal class ProductAfterValidationLog(
    private val product: Product
): () -> Any {
    override fun invoke() = "Product After Validation: $product"
}
