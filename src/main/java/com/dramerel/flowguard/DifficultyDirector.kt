/*
 * Turns a base AiLevel, a persisted automatic offset and a per-match intent into an effective
 * strength between 1 and 5, from which tuning() picks a level and a search-visit count. record()
 * moves the offset after each finished game according to win and loss streaks. Each change to the
 * offset or the streaks is written back to the key-value store, so it survives restarts. tuning()
 * also caches its chosen level index and visits under the public keys, which DifficultyTuning
 * reads later.
 */
package com.dramerel.flowguard

import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 难度自动微调：对手强度 = 基础强度 + autoOffset + 本局意图偏移，
 * 按连胜/连败调整 autoOffset 并持久化；tuning() 解析出 AiLevel 与 visits 并写入缓存。
 */
class DifficultyDirector(private val kv: KeyValueStore) {

    companion object {
        const val TUNED_LEVEL_KEY = "haohao.flow.tunedLevel.v1"
        const val TUNED_VISITS_KEY = "haohao.flow.tunedVisits.v1"

        /**
         * 连续 visits：在相邻整数档之间按幂律（log 空间）插值，
         * 整数档点精确落在 1/16/128/800。
         */
        fun interpolatedVisits(effective: Double): Int {
            // Inside each band the visits grow by a fixed ratio. For example, 3.5 lies between 16
            // and 128, so 16·(128/16)^0.5 ≈ 45.25 rounds to 45. A value of 5.0 uses band 4 with t
            // = 1 and yields 800.
            val anchors = mapOf(1 to 0, 2 to 1, 3 to 16, 4 to 128, 5 to 800)
            val s = min(5.0, max(1.0, effective))
            if (s < 2.0) return 0                                     // 最弱档：0 visits
            // Capping at 4 keeps hi at 5 when s is exactly 5.0.
            val lo = min(4, s.toInt())
            val hi = lo + 1
            val vlo = anchors[lo] ?: return 0
            val vhi = anchors[hi] ?: return vlo
            if (vlo <= 0) return anchors[lo] ?: 0
            val t = s - lo
            if (t <= 0.0) return vlo
            return max(1, (vlo * (vhi.toDouble() / vlo).pow(t)).roundToInt())
        }
    }

    private val offsetKey = "haohao.flow.offset.v1"
    private val winStreakKey = "haohao.flow.winStreak.v1"
    private val lossStreakKey = "haohao.flow.lossStreak.v1"
    // 调优缓存：tuning() 写入，DifficultyTuning 读取。档位存 AiLevel 序号 + 1，0 = 未调优。
    private val tunedLevelKey = TUNED_LEVEL_KEY
    private val tunedVisitsKey = TUNED_VISITS_KEY

    /** 自动微调钳位：autoOffset 限制在 ±0.9。 */
    val offsetCap = 0.9

    /**
     * The stored offset is clamped again on load, so an out-of-range persisted value cannot exceed
     * the cap.
     */
    private val _autoOffset = MutableStateFlow(min(offsetCap, max(-offsetCap, kv.getDouble(offsetKey))))
    val autoOffset: StateFlow<Double> = _autoOffset

    private val _winStreak = MutableStateFlow(kv.getInt(winStreakKey).coerceAtLeast(0))
    val winStreak: StateFlow<Int> = _winStreak
    private val _lossStreak = MutableStateFlow(kv.getInt(lossStreakKey).coerceAtLeast(0))
    val lossStreak: StateFlow<Int> = _lossStreak

    private val visitAnchors = mapOf(1 to 0, 2 to 1, 3 to 16, 4 to 128, 5 to 800)

    /** 难度映射：effective = clamp(base 序号 + 1 + autoOffset + intent.offset, 1, 5)；
     *  取整后的档位（1..5）对应 AiLevel，visits 按 effective 连续插值。 */
    fun tuning(base: AiLevel, intent: OpponentIntent): MatchTuning {
        // Example: base ordinal 1, autoOffset 0.25 and STEP_UP 0.5 give 2.75, which is index 2,
        // and the visits are 1·16^0.75 = 8.
        val effective = min(5.0, max(1.0, base.ordinal + 1.0 + _autoOffset.value + intent.offset))
        // 向下取整得到档位
        val strengthIndex = min(5, max(1, effective.toInt()))
        val aiLevel = AiLevel.entries.firstOrNull { it.ordinal + 1 == strengthIndex } ?: AiLevel.LITTLE_HELPER
        val visits = interpolatedVisits(effective)
        // The stored index equals ordinal + 1 of the chosen level, which is the key
        // DifficultyTuning compares against its level argument.
        kv.putInt(tunedLevelKey, strengthIndex)
        kv.putInt(tunedVisitsKey, visits)
        return MatchTuning(aiLevel, visits)
    }

    /** 终局记录：胜 +0.25（连胜 ≥3 再 +0.25），负 -0.5（连败 ≥2 再 -0.25），钳 ±cap 并持久化。 */
    fun record(win: Boolean) {
        if (win) {
            _winStreak.value += 1; _lossStreak.value = 0
            // The streak is incremented first, so the third consecutive win already earns the
            // extra step; starting from 0, the offset goes to 0.5.
            val tighten = _autoOffset.value + 0.25 + if (_winStreak.value >= 3) 0.25 else 0.0
            _autoOffset.value = min(offsetCap, max(-offsetCap, tighten))
        } else {
            _lossStreak.value += 1; _winStreak.value = 0
            val soften = _autoOffset.value - 0.5 - if (_lossStreak.value >= 2) 0.25 else 0.0
            _autoOffset.value = min(offsetCap, max(-offsetCap, soften))
        }
        kv.putDouble(offsetKey, _autoOffset.value)
        kv.putInt(winStreakKey, _winStreak.value)
        kv.putInt(lossStreakKey, _lossStreak.value)
    }
}
