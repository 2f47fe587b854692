package net.belteria.common.http

/**
 * Mapping '+' to '-' and '/' to '_' lets one URL-safe decoder read both alphabets.
 */
object Base64 {
    /**
     * Decodes standard and URL-safe Base64 (as JWTs use), with or without padding.
     */
    fun decodeFromBase64(string: String): ByteArray =
        java.util.Base64.getUrlDecoder().decode(string.replace('+', '-').replace('/', '_'))
}
