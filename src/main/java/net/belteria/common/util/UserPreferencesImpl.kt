/*
 * Stores typed key-value preferences in a private Android SharedPreferences file named by the
 * caller. Reads go straight to the stored values. Setters only stage changes on one editor kept
 * for the object's lifetime, and those changes reach storage and become visible to getters only
 * when apply() or commit() runs. Doubles pass through the long methods as raw bits.
 */
package net.belteria.common.util

import android.content.Context
import android.content.SharedPreferences

class UserPreferencesImpl(context: Context, name: String) : UserPreferences {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Every setter and remove share this editor, so staged edits build up here until they are
     * flushed.
     */
    private val editor: SharedPreferences.Editor =
        sharedPreferences.edit()

    override fun contains(key: String): Boolean =
        sharedPreferences.contains(key)

    override fun remove(key: String) {
        // This applies at once, so it also flushes any setter writes staged before it.
        editor.remove(key).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    override fun setBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
    }

    override fun getFloat(key: String, defaultValue: Float): Float =
        sharedPreferences.getFloat(key, defaultValue)

    override fun setFloat(key: String, value: Float) {
        editor.putFloat(key, value)
    }

    // Doubles are stored as their raw long bits
    override fun getDouble(key: String, defaultValue: Double): Double =
        Double.fromBits(getLong(key, defaultValue.toBits()))

    override fun setDouble(key: String, value: Double) =
        setLong(key, value.toBits())

    override fun getInt(key: String, defaultValue: Int): Int =
        sharedPreferences.getInt(key, defaultValue)

    override fun setInt(key: String, value: Int) {
        editor.putInt(key, value)
    }

    override fun getLong(key: String, defaultValue: Long): Long =
        sharedPreferences.getLong(key, defaultValue)

    override fun setLong(key: String, value: Long) {
        editor.putLong(key, value)
    }

    override fun getString(key: String, defaultValue: String?): String? =
        sharedPreferences.getString(key, defaultValue)

    override fun setString(key: String, value: String) {
        editor.putString(key, value)
    }

    /**
     * apply() writes asynchronously, while commit() below writes synchronously and returns whether
     * the write succeeded.
     */
    override fun apply() = editor.apply()

    override fun commit(): Boolean = editor.commit()
}
