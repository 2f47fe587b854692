package net.belteria.ticketing.util

/**
 * Persistent key-value store of the offline providers (login, my tickets, barcodes); typed getters
 * return the given default when the key is absent.
 */
interface KeyValueStorage {
    fun contains(key: String): Boolean
    fun remove(key: String)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun setBoolean(key: String, value: Boolean)

    fun getFloat(key: String, defaultValue: Float): Float
    fun setFloat(key: String, value: Float)

    fun getDouble(key: String, defaultValue: Double): Double
    fun setDouble(key: String, value: Double)

    fun getInt(key: String, defaultValue: Int): Int
    fun setInt(key: String, value: Int)

    fun getLong(key: String, defaultValue: Long): Long
    fun setLong(key: String, value: Long)

    /**
     * Never null: an absent key gives default, which is the empty string unless another is passed.
     */
    fun getString(key: String, default: String = ""): String
    fun setString(key: String, value: String)
}
