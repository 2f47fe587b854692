/*
 * Adapts the KeyValueStorage interface onto one multiplatform Settings instance, so values persist
 * in whatever store that library uses by default on the running platform. Each getter forwards
 * directly to the matching typed read and returns the caller's default when the key is missing.
 * Numeric and boolean setters go through one type switch, while strings are written directly. No
 * conversion is added between types, so a value should be read back with the same type it was
 * written with.
 */
package net.belteria.ticketing.util

import com.russhwolf.settings.Settings

class MultiplatformSettings : KeyValueStorage {
    /**
     * Created once per instance and used by every read and write below.
     */
    private val persistentSettings = Settings()

    override fun contains(key: String): Boolean =
        persistentSettings.hasKey(key)

    override fun remove(key: String) {
        persistentSettings.remove(key)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        persistentSettings.getBoolean(key, defaultValue)

    override fun setBoolean(key: String, value: Boolean) {
        setValue(key, value)
    }

    override fun getFloat(key: String, defaultValue: Float): Float =
        persistentSettings.getFloat(key, defaultValue)

    override fun setFloat(key: String, value: Float) {
        setValue(key, value)
    }

    override fun getDouble(key: String, defaultValue: Double): Double =
        persistentSettings.getDouble(key, defaultValue)

    override fun setDouble(key: String, value: Double) {
        setValue(key, value)
    }

    override fun getInt(key: String, defaultValue: Int): Int =
        persistentSettings.getInt(key, defaultValue)

    override fun setInt(key: String, value: Int) {
        setValue(key, value)
    }

    override fun getLong(key: String, defaultValue: Long): Long =
        persistentSettings.getLong(key, defaultValue)

    override fun setLong(key: String, value: Long) {
        setValue(key, value)
    }

    override fun getString(key: String, default: String): String =
        persistentSettings.getString(key, default)

    override fun setString(key: String, value: String) {
        persistentSettings.putString(key, value)
    }

    /**
     * The branches are tested in order on the runtime type. A null value deletes the key instead
     * of storing anything. Any type outside the six listed throws IllegalArgumentException. Each
     * typed setter above passes only its own non-null type, so each call lands on its matching put
     * call.
     */
    private fun setValue(key: String, value: Any?) {
        when {
            value == null -> persistentSettings.remove(key)
            value is Int -> persistentSettings.putInt(key, value)
            value is Long -> persistentSettings.putLong(key, value)
            value is String -> persistentSettings.putString(key, value)
            value is Float -> persistentSettings.putFloat(key, value)
            value is Double -> persistentSettings.putDouble(key, value)
            value is Boolean -> persistentSettings.putBoolean(key, value)
            else -> throw IllegalArgumentException("Invalid type!")
        }
    }
}
