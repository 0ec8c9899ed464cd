package com.dramerel.puzzles

import com.dramerel.kvstore.KeyValueStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The puzzle difficulty ladder. Tracks rolling-window accuracy + streaks; shifts the player's tier
 * band when accuracy cliffs or streaks trip. Values are persisted in the KeyValueStore so the
 * ladder state survives app restart.
 */
class PuzzleLadder(private val kv: KeyValueStore) {
    private val tierKey = "haohao.puzzle.tier.v1"
    private val correctStreakKey = "haohao.puzzle.correctStreak.v1"
    private val wrongStreakKey = "haohao.puzzle.wrongStreak.v1"
    private val windowKey = "haohao.puzzle.window.v1"

    private val _tier = MutableStateFlow(loadTier())
    /**
     * Negative stored streaks are read as 0.
     */
    private val _correctStreak = MutableStateFlow(maxOf(0, kv.getInt(correctStreakKey)))
    private val _wrongStreak = MutableStateFlow(maxOf(0, kv.getInt(wrongStreakKey)))
    private val _window = MutableStateFlow(loadWindow())
    /** Current tier band (1..5). */
    val tier: StateFlow<Double> = _tier
    val correctStreak: StateFlow<Int> = _correctStreak
    val wrongStreak: StateFlow<Int> = _wrongStreak
    /** Rolling-window outcomes (true = correct), oldest → newest. */
    val window: StateFlow<List<Boolean>> = _window

    private fun loadTier(): Double {
        val raw = kv.getDouble(tierKey)
        // A stored 0.0 is read as MIN_TIER; every other value is clamped to 1..5.
        return minOf(MAX_TIER, maxOf(MIN_TIER, if (raw == 0.0) MIN_TIER else raw))
    }

    private fun loadWindow(): List<Boolean> {
        val stored = kv.getString(windowKey)
        if (stored.isBlank()) return emptyList()
        // Any character other than '1' reads as a miss, and only the newest WINDOW_SIZE outcomes
        // are kept.
        return stored.map { it == '1' }.takeLast(WINDOW_SIZE)
    }

    /** Accuracy within the rolling window (null when nothing answered yet). */
    val accuracy: Double?
        get() = if (_window.value.isEmpty()) null
        else _window.value.count { it }.toDouble() / _window.value.size

    /** Integer tier band the picker should ask for next. */
    val nextTierIndex: Int get() = Math.round(_tier.value).toInt()

    /** Record one outcome. Returns the move taken, if any. */
    fun record(correct: Boolean): LadderMove? {
        // The window is updated first, so this answer counts toward the accuracy check below.
        _window.value = (_window.value + correct).takeLast(WINDOW_SIZE)
        var move: LadderMove? = null
        if (correct) {
            _correctStreak.value = _correctStreak.value + 1; _wrongStreak.value = 0
            // Three correct in a row move up half a tier and restart the streak.
            if (_correctStreak.value >= 3) { move = shift(LadderMove.UP); _correctStreak.value = 0 }
        } else {
            _wrongStreak.value = _wrongStreak.value + 1; _correctStreak.value = 0
            if (_wrongStreak.value >= 2) { move = shift(LadderMove.DOWN); _wrongStreak.value = 0 }
        }
        // The accuracy check runs only when no streak fired, so one answer shifts the tier by at
        // most 0.5. E.g. 7 of 8 correct is 0.875, above 0.85, so the tier moves up; exactly 0.85
        // does not.
        if (move == null && _window.value.size >= MIN_WINDOW_FOR_ANCHOR) {
            val a = accuracy
            if (a != null) {
                if (a > EASY_CEILING) move = shift(LadderMove.UP)
                else if (a < HARD_FLOOR) move = shift(LadderMove.DOWN)
            }
        }
        // Saved on every call, even when the tier did not move.
        persist()
        return move
    }

    private fun shift(move: LadderMove): LadderMove {
        val next = when (move) {
            // Half steps, so 2.5 is stored and nextTierIndex rounds it to 3.
            LadderMove.UP -> minOf(MAX_TIER, _tier.value + 0.5)
            LadderMove.DOWN -> maxOf(MIN_TIER, _tier.value - 0.5)
        }
        _tier.value = next
        return move
    }

    private fun persist() {
        kv.putDouble(tierKey, _tier.value)
        kv.putInt(correctStreakKey, _correctStreak.value)
        kv.putInt(wrongStreakKey, _wrongStreak.value)
        // Stored as a string of '1' and '0', the format loadWindow parses.
        kv.putString(windowKey, _window.value.joinToString("") { if (it) "1" else "0" })
    }

    companion object {
        const val WINDOW_SIZE: Int = 20
        const val MIN_WINDOW_FOR_ANCHOR: Int = 8
        const val EASY_CEILING: Double = 0.85
        const val HARD_FLOOR: Double = 0.6
        const val MIN_TIER = 1.0
        const val MAX_TIER = 5.0
    }
}
