/*
 * Reads the shared Ref.BooleanRef when invoked, so the log shows the purchasable flag as it is
 * then, not at construction.
 */
package net.belteria.ticketing

import kotlin.jvm.internal.Ref

internal class ProductPurchasableLog(
    private val isProductPurchasable: Ref.BooleanRef
): () -> Any {
    override fun invoke() = "Product During Validation isPurchasable: ${isProductPurchasable.element}"
}
