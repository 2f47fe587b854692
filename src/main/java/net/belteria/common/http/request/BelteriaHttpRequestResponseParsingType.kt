package net.belteria.common.http.request

/**
 * SERIALIZABLE_JSON decodes the body with the response serializer; NONE leaves it unparsed.
 */
enum class BelteriaHttpRequestResponseParsingType {
    SERIALIZABLE_JSON,
    /**
     * Choose NONE for answers that have no body or no matching serializer.
     */
    NONE,
}
