/*
 * Renders a product into a "Product Before Validation" log line when invoked.
 */
package net.belteria.ticketing

internal class ProductBeforeValidationLog(
    private val product: Product
): () -> Any {
    override fun invoke() = "Product Before Validation: $product"
}
