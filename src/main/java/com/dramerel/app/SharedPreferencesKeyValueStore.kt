/*
 * Adapts a SharedPreferences instance to the KeyValueStore interface, with one put and one get per
 * type. Every put commits with apply, which updates the in-memory map at once and writes to disk
 * in the background.
 */
package com.dramerel.app

import android.content.SharedPreferences
import com.dramerel.kvstore.KeyValueStore

/** [KeyValueStore] over Android [SharedPreferences]. */
class SharedPreferencesKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    // SharedPreferences has no double, so the bits are kept in a long.
    override fun putDouble(key: String, value: Double) = prefs.edit().putLong(key, value.toRawBits()).apply()
    /**
     * The contains check is needed because the default is a double and cannot be handed to
     * getLong. A key stored through another type's put makes getLong throw instead.
     */
    override fun getDouble(key: String, default: Double): Double =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else default

    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * getString is typed nullable, so the elvis operator keeps the non-null contract.
     */
    override fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    override fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getBool(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
}
