package net.belteria.common.http.client

/**
 * STRING reads the body as text, BYTE_ARRAY as raw bytes.
 */
enum class BelteriaHttpResponseDataType {
    /**
     * Binary bodies need BYTE_ARRAY. Reading them as STRING decodes the bytes into text.
     */
    STRING,
    BYTE_ARRAY,
}
