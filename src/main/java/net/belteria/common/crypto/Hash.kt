package net.belteria.common.crypto

import java.security.MessageDigest

object Hash {
    /**
     * Calculates the SHA256 digest for the given input.
     *
     * @return The digest
     */
    @ExperimentalUnsignedTypes
    fun sha256(input: UByteArray): UByteArray {
        return sha256Impl(input)
    }
}

@ExperimentalUnsignedTypes
internal fun sha256Impl(input: UByteArray): UByteArray {
    // A new MessageDigest per call, because instances keep state between updates; the result is
    // always 32 bytes.
    return MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).toUByteArray()
}
