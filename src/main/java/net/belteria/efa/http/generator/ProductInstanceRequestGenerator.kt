/*
 * Builds the query parameters for a product-instance request. The price level, product id and
 * tariff authority are each appended only when set, and the output format only when it is
 * non-empty. A generator passed to the constructor can supply these three values. The companion
 * holds a default for this class that falls back to the base default.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/**
 * Generate the URL String to request an instance of a product.
 */
class ProductInstanceRequestGenerator(r: EFARequestGenerator? = null) : EFARequestGenerator(r) {
    override val requestName: String = "XML_PRODUCTINSTANCE_REQUEST"

    /**
     * Profile parameter, identifies the respective pricing profile.
     */
    var priceLevel: String? = null

    /**
     * Contains the product identifier.
     */
    var productId: String? = null

    /**
     * Contains the tariff authority identifier.
     */
    var tariffAuthority: String? = null

    /**
     * If the given generator is a ProductInstanceRequestGenerator, its three values are copied.
     * Any other type leaves them null. This block runs before the secondary constructor body, so
     * explicit arguments there overwrite the copied values.
     */
    init {
        when (r) {
            is ProductInstanceRequestGenerator -> {
                this.priceLevel = r.priceLevel
                this.productId = r.productId
                this.tariffAuthority = r.tariffAuthority
            }
        }
    }

    constructor(priceLevel: String, productId: String, tariffAuthority: String,
                generator: EFARequestGenerator?) : this(generator) {
        this.priceLevel = priceLevel
        this.productId = productId
        this.tariffAuthority = tariffAuthority
    }

    /**
     * The superclass method is not called, so only the parameters appended below are added.
     */
    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        // The price level key is lowercase "pricelevel", unlike the camel-case keys that follow
        // it.
        priceLevel?.let { builder.parameters.append("pricelevel", it) }
        productId?.let { builder.parameters.append("productId", it) }
        tariffAuthority?.let { builder.parameters.append("tariffAuthority", it) }
        if (outputFormat.isNotEmpty())
            builder.parameters.append("outputFormat", outputFormat)
    }

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * Returns this class's own default when one is set and the base default otherwise. Setting
         * null restores the fallback.
         */
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }
    }
}
