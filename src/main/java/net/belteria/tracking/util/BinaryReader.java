package net.belteria.tracking.util;

import java.nio.charset.StandardCharsets;

/**
 * A little-endian cursor over a byte array, as the data-file and ivanto parsers read it: every
 * read moves the cursor forward by the bytes it took. Written in Java so that Kotlin callers may
 * use either the property form ({@code reader.int}) or the getter form ({@code reader.getInt()}).
 * Reading past the end throws an {@link IndexOutOfBoundsException}.
 */
public class BinaryReader {
    private final byte[] bytes;
    private int position = 0;

    public BinaryReader(byte[] bytes) {
        this.bytes = bytes;
    }

    /** True while unread bytes are left. */
    public boolean getHasNext() {
        return position < bytes.length;
    }

    public byte getByte() {
        return bytes[position++];
    }

    public short getShort() {
        // Low byte first, so bytes 0x34 0x12 give 0x1234. Masking with 0xFF stops negative bytes
        // from spreading their sign bits.
        int value = (bytes[position] & 0xFF) | ((bytes[position + 1] & 0xFF) << 8);
        position += 2;
        // The cast keeps the sign, so 0xFF 0xFF gives -1. Use getUShort to get 65535.
        return (short) value;
    }

    /**
     * Same as getShort, because the reader is little-endian throughout.
     */
    public short getShortLE() {
        return getShort();
    }

    /** A little-endian short read as unsigned, 0..65535. */
    public int getUShort() {
        return getShort() & 0xFFFF;
    }

    public int getInt() {
        int value = (bytes[position] & 0xFF)
                | ((bytes[position + 1] & 0xFF) << 8)
                | ((bytes[position + 2] & 0xFF) << 16)
                | ((bytes[position + 3] & 0xFF) << 24);
        // position moves only after all four bytes are read, so a read past the end leaves the
        // cursor unchanged.
        position += 4;
        return value;
    }

    /** The next {@code length} bytes as UTF-8 text. */
    public String getString(int length) {
        // Invalid UTF-8 sequences become U+FFFD instead of throwing. A length beyond the array
        // throws.
        String value = new String(bytes, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /** One unsigned length byte, then that many bytes of UTF-8 text. */
    public String getVariableLengthString() {
        // The mask makes a length byte of 0xC8 read as 200, not -56.
        return getString(getByte() & 0xFF);
    }

    /** The whole array, whatever has been read of it. */
    public byte[] getBytes() {
        // This is the array itself, not a copy, so changes to it show in later reads.
        return bytes;
    }
}
