/*
 * Logs only the byte count of a permit image, never its contents, when invoked.
 */
package net.belteria.ticketing

internal class PermitImageSizeLog(
    private val imageByteArray: ByteArray
): () -> Any {
    override fun invoke() = "imageByteArray: ${imageByteArray.size}"
}
