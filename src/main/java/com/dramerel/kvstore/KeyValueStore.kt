/*
 * Declares a put/get pair for each of five value types, keyed by string; each getter defaults to
 * zero, false or the empty string, so callers can omit the fallback.
 */
package com.dramerel.kvstore

/**
 * KV 存储接口。
 */
interface KeyValueStore {
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int = 0): Int

    fun putLong(key: String, value: Long)
    fun getLong(key: String, default: Long = 0L): Long

    fun putDouble(key: String, value: Double)
    fun getDouble(key: String, default: Double = 0.0): Double

    fun putString(key: String, value: String)
    fun getString(key: String, default: String = ""): String

    fun putBool(key: String, value: Boolean)
    fun getBool(key: String, default: Boolean = false): Boolean
}
