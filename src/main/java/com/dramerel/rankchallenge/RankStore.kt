/*
 * Tracks the player's rank points and win and loss counts. It loads all three from the key-value
 * store when constructed and writes them back after every call to record(). The tier, next tier
 * and progress values are computed from the current points against RankTier.ladder. The
 * recommended opponent level and board size follow from the tier id. The StateFlows let observers
 * see each counter change as record() assigns it.
 */
package com.dramerel.rankchallenge

import com.dramerel.kvstore.KeyValueStore
import com.dramerel.playai.AiLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 「我的段位」进阶存储：按对局胜负累积积分，持久化积分与胜负场数。 */
class RankStore(private val kv: KeyValueStore) {
    private val pointsKey = "haohao.rank.points.v1"
    private val winsKey = "haohao.rank.wins.v1"
    private val lossesKey = "haohao.rank.losses.v1"

    /**
     * Stored values below zero are read as zero, so points start non-negative, as the tier lookup
     * requires.
     */
    private val _points = MutableStateFlow(kv.getInt(pointsKey).coerceAtLeast(0))
    val points: StateFlow<Int> = _points

    private val _wins = MutableStateFlow(kv.getInt(winsKey).coerceAtLeast(0))
    val wins: StateFlow<Int> = _wins

    private val _losses = MutableStateFlow(kv.getInt(lossesKey).coerceAtLeast(0))
    val losses: StateFlow<Int> = _losses

    /**
     * The ladder's first entry needs 0 points and points never go below zero, so last always finds
     * a match; for example, 100 points gives id 4 (95).
     */
    val tier: RankTier get() = RankTier.ladder.last { it.minPoints <= _points.value }
    val nextTier: RankTier? get() = RankTier.ladder.firstOrNull { it.minPoints > _points.value }
    val progressToNext: Double
        get() {
            // At the top tier there is no next step, so progress is reported as full.
            val n = nextTier ?: return 1.0
            val cur = tier.minPoints
            if (n.minPoints <= cur) return 1.0
            // For example, 100 points, between 95 and 135, gives 5/40 = 0.125.
            return (_points.value - cur).toDouble() / (n.minPoints - cur).toDouble()
        }

    fun record(win: Boolean, against: AiLevel) {
        // 胜局加分 / 负局扣分，按对手强度取值
        val (w, l) = when (against) {
            AiLevel.LITTLE_HELPER -> 8 to 3
            AiLevel.KATA_EASY -> 12 to 4
            AiLevel.KATA_MEDIUM -> 18 to 5
            AiLevel.KATA_STRONG -> 26 to 7
            AiLevel.KATA_MASTER -> 40 to 10
        }
        if (win) {
            _points.value += w
            _wins.value += 1
        } else {
            // Losses stop at zero: 2 points minus 3 gives 0.
            _points.value = (_points.value - l).coerceAtLeast(0)
            _losses.value += 1
        }
        kv.putInt(pointsKey, _points.value)
        kv.putInt(winsKey, _wins.value)
        kv.putInt(lossesKey, _losses.value)
    }

    /**
     * Tier ids map to opponent levels in bands, and every id above 11 gets the strongest level.
     */
    val recommendedLevel: AiLevel
        get() = when (tier.id) {
            in 0..3 -> AiLevel.LITTLE_HELPER
            in 4..5 -> AiLevel.KATA_EASY
            in 6..8 -> AiLevel.KATA_MEDIUM
            in 9..11 -> AiLevel.KATA_STRONG
            else -> AiLevel.KATA_MASTER
        }

    /**
     * Tier id 8 (295 points) and above moves to the 13 board.
     */
    val recommendedBoardSize: Int
        get() = if (tier.id >= 8) 13 else 9
}
