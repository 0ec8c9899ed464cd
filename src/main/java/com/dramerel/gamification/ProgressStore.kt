/*
 * Keeps each lesson's best star rating, mid-lesson checkpoints and a daily study streak in a
 * key-value store, and writes every change back at once. Stars and checkpoints load into
 * StateFlows at construction and are saved as comma-separated id=value text. The streak is stored
 * as an int plus the last study day as yyyy-MM-dd text. Finishing a lesson through record also
 * drops its checkpoint.
 */
package com.dramerel.gamification

import com.dramerel.curriculum.Lesson
import com.dramerel.kvstore.KeyValueStore

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 本地游戏化进度：每课最好星级、闯关断点（做到一半记住）、连续学习天数。
 * 数据用 [KeyValueStore] 持久化。
 */
class ProgressStore(
    private val kv: KeyValueStore,
    private val now: () -> Date = { Date() },
) {
    private val starsKey = "haohao.stars.v1"
    private val streakKey = "haohao.streak.v1"
    private val lastStudyDayKey = "haohao.lastStudyDay.v1"
    private val checkpointKey = "haohao.checkpoints.v1"
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private val _stars = MutableStateFlow(loadStars())
    val stars: StateFlow<Map<String, Int>> = _stars

    private val _checkpoints = MutableStateFlow(loadCheckpoints())
    val checkpoints: StateFlow<Map<String, LessonCheckpoint>> = _checkpoints

    private fun loadStars(): Map<String, Int> {
        val raw = kv.getString(starsKey)
        // Blank stored text means nothing is saved; entries without '=' are skipped, and a
        // non-numeric value loads as 0 stars.
        if (raw.isBlank()) return emptyMap()
        return raw.split(",")
            .filter { it.contains('=') }
            .associate { val (k, v) = it.split("=", limit = 2); k to (v.toIntOrNull() ?: 0) }
    }

    private fun saveStars() {
        val raw = _stars.value.entries.joinToString(",") { "${it.key}=${it.value}" }
        kv.putString(starsKey, raw)
    }

    fun stars(lessonId: String): Int = _stars.value[lessonId] ?: 0

    fun record(lessonId: String, wrongAttempts: Int) {
        // Every three wrong attempts cost a star, with a floor of 1: 0–2 wrong give 3, 3–5 give 2,
        // and 6 or more give 1.
        val star = maxOf(1, 3 - minOf(2, wrongAttempts / 3))
        val best = maxOf(stars(lessonId), star)
        // Only an improvement is stored, so replaying a lesson never lowers its best.
        if (best > stars(lessonId)) {
            _stars.value = _stars.value + (lessonId to best)
            saveStars()
        }
        clearCheckpoint(lessonId)  // 通关了，断点作废
    }

    // —— 闯关断点（做到一半再回来从这里继续，不必从第一步重做） ——

    fun checkpoint(lessonId: String): LessonCheckpoint? = _checkpoints.value[lessonId]

    /** 记下这课做到第 [stepIndex]、累计错 [wrongAttempts]。做到 0/0 等于清除。 */
    fun saveCheckpoint(lessonId: String, stepIndex: Int, wrongAttempts: Int) {
        if (stepIndex <= 0 && wrongAttempts <= 0) {
            clearCheckpoint(lessonId)
            return
        }
        _checkpoints.value = _checkpoints.value +
                (lessonId to LessonCheckpoint(stepIndex, wrongAttempts))
        saveCheckpoints()
    }

    fun clearCheckpoint(lessonId: String) {
        if (lessonId !in _checkpoints.value) return
        _checkpoints.value = _checkpoints.value - lessonId
        saveCheckpoints()
    }

    private fun loadCheckpoints(): Map<String, LessonCheckpoint> {
        val raw = kv.getString(checkpointKey)
        if (raw.isBlank()) return emptyMap()
        return raw.split(",").mapNotNull {
            val at = it.indexOf('=')
            // An entry needs a non-empty id before '=' and a numeric step; the wrong count after
            // ':' falls back to 0, so "L1=4" loads as step 4 with 0 wrong.
            if (at <= 0) return@mapNotNull null
            val id = it.substring(0, at)
            val parts = it.substring(at + 1).split(":", limit = 2)
            val stepIndex = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
            id to LessonCheckpoint(stepIndex, parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }.toMap()
    }

    private fun saveCheckpoints() {
        val raw = _checkpoints.value.entries
            .joinToString(",") { "${it.key}=${it.value.stepIndex}:${it.value.wrongAttempts}" }
        kv.putString(checkpointKey, raw)
    }

    // 连学天数是热状态 → 直接给可订阅的 StateFlow。
    private val _streakDays = MutableStateFlow(maxOf(0, kv.getInt(streakKey)))
    val streakDays: StateFlow<Int> = _streakDays

    /** 所有课的星数之和。 */
    fun getTotalStars(): Int = _stars.value.values.sum()

    fun isUnlocked(lessonIndex: Int, inLessons: List<Lesson>): Boolean {
        // Negative indexes stay locked and index 0 is always open; an index past the end of the
        // list is locked.
        if (lessonIndex <= 0) return lessonIndex == 0
        if (lessonIndex >= inLessons.size) return false
        return stars(inLessons[lessonIndex - 1].id) >= 1
    }

    fun markStudiedToday() {
        val today = fmt.format(now())
        val last = kv.getString(lastStudyDayKey)
        // Repeat calls on the same day leave the streak unchanged.
        if (last == today) return
        val diff = daysBetween(last, today)
        // Exactly one day since the last study day extends the streak; any other gap, or a null
        // diff, restarts it at 1.
        _streakDays.value = if (diff == 1L) _streakDays.value + 1 else 1
        kv.putInt(streakKey, _streakDays.value)
        kv.putString(lastStudyDayKey, today)
    }

    // Gives null instead of throwing when either text does not parse as an ISO date.
    private fun daysBetween(a: String, b: String): Long? = runCatching {
        val da = LocalDate.parse(a)
        val db = LocalDate.parse(b)
        ChronoUnit.DAYS.between(da, db)
    }.getOrNull()
}
