/*
 * Converts byte arrays to hex text, two digits per byte with the high nibble first, and reads
 * little-endian integers starting at a given index.
 */
package net.belteria.common.util.extensions.bytearray

private const val digitsLowercase = "0123456789abcdef"
private const val digitsUppercase = "0123456789ABCDEF"

@ExperimentalUnsignedTypes
fun UByteArray.toHexStr(uppercase: Boolean = true): String {
    val hexChars = if (true == uppercase) digitsUppercase else digitsLowercase
    val chars = CharArray(2 * this.size)
    var i = 0
    for (b in this) {
        val octet = b.toInt()
        // For a UByte, toInt() gives 0..255, so ushr 4 alone yields the high nibble; for example,
        // 0xAB gives 10 then 11, which is "AB".
        chars[i++] = hexChars[octet ushr 4]
        chars[i++] = hexChars[octet and 0xF]
    }
    return chars.concatToString()
}

fun ByteArray.toHexString(uppercase: Boolean = true): String {
    val hexChars = if (true == uppercase) digitsUppercase else digitsLowercase
    val result = CharArray(this.size * 2)
    var resultIndex = 0
    for (b in this) {
        val octet = b.toInt()
        // Signed bytes sign-extend, so 0xAB becomes -85; masking with 0xF0 keeps the index within
        // 0..15 after the shift.
        val r = (octet and 0xF0).ushr(4)
        result[resultIndex++] = hexChars[r]
        result[resultIndex++] = hexChars[octet and 0xF]
    }
    return result.concatToString()
}

/**
 * The lowest byte comes first, so bytes 01 02 03 04 at idx give 0x04030201; idx+3 must be within
 * bounds.
 */
fun ByteArray.readIntLE(idx: Int): Int {
    var result = 0
    result = result or (this[idx].toInt() and 0xff)
    result = result or ((this[idx + 1].toInt() and 0xff) shl 8)
    result = result or ((this[idx + 2].toInt() and 0xff) shl 16)
    result = result or ((this[idx + 3].toInt() and 0xff) shl 24)
    return result
}

fun ByteArray.readShortLE(idx: Int): Short {
    var result = 0
    result = result or (this[idx].toInt() and 0xff)
    result = result or ((this[idx + 1].toInt() and 0xff) shl 8)
    return result.toShort()
}
