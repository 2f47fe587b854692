/*
 * Typed get/set pairs over string keys. Each getter takes the value to return as a fallback, and
 * two write methods flush staged changes.
 */
package net.belteria.common.util

/**
 * Key-value store of the user's settings; set* stage a value that apply() or commit() writes.
 */
interface UserPreferences {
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
     * The only getter with a nullable result. Its fallback defaults to null.
     */
    fun getString(key: String, defaultValue: String? = null): String?
    fun setString(key: String, value: String)

    fun apply()
    /**
     * Unlike apply, commit returns a Boolean result to the caller.
     */
    fun commit(): Boolean
}
