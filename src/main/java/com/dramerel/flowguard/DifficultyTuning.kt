/*
 * Lets a caller's per-match visits be replaced by the visits that DifficultyDirector.tuning() last
 * cached.
 */
package com.dramerel.flowguard

import com.dramerel.flowguard.DifficultyDirector.Companion.TUNED_LEVEL_KEY
import com.dramerel.flowguard.DifficultyDirector.Companion.TUNED_VISITS_KEY
import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel

/**
 * 读取 DifficultyDirector 写入的调优缓存解析每局 visits：
 * 仅当 defaultVisits > 0、缓存档位与 level 一致且缓存 visits > 0 时采用缓存值，
 * 否则回落 defaultVisits。
 */
class DifficultyTuning(private val kv: KeyValueStore) {

    fun visits(level: AiLevel, defaultVisits: Int): Int {
        if (defaultVisits <= 0) return defaultVisits
        val key = level.ordinal + 1
        // If the cached index belongs to a different level, the cached visits are not used.
        return if (kv.getInt(TUNED_LEVEL_KEY) == key) {
            kv.getInt(TUNED_VISITS_KEY).takeIf { it > 0 } ?: defaultVisits
        } else {
            defaultVisits
        }
    }
}
