/*
 * Keeps every typed value in one HashMap that lives only as long as the instance; each put
 * overwrites the key whatever type it held before, and each get goes through one shared generic
 * lookup.
 */
package com.dramerel.kvstore

import java.util.HashMap

/** 内存版 */
class InMemoryKeyValueStore : KeyValueStore {
    /**
     * Values are never null, so a lookup falls back to the default only when the key is absent,
     * and all five types share one key space.
     */
    private val map = HashMap<String, Any>()

    // 未命中时返回默认值；类型不符时由调用处的转换抛出
    @Suppress("UNCHECKED_CAST")
    private fun <T> get(key: String, default: T): T =
        map[key] as? T ?: default

    override fun putInt(key: String, value: Int) { map[key] = value }
    override fun getInt(key: String, default: Int): Int = get(key, default)

    override fun putLong(key: String, value: Long) { map[key] = value }
    override fun getLong(key: String, default: Long): Long = get(key, default)

    override fun putDouble(key: String, value: Double) { map[key] = value }
    override fun getDouble(key: String, default: Double): Double = get(key, default)

    override fun putString(key: String, value: String) { map[key] = value }
    override fun getString(key: String, default: String): String = get(key, default)

    override fun putBool(key: String, value: Boolean) { map[key] = value }
    override fun getBool(key: String, default: Boolean): Boolean = get(key, default)
}
