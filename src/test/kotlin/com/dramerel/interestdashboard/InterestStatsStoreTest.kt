/*
 * Checks how InterestStatsStore turns game endings and lesson completions into totals, a win rate,
 * an active-day streak, a seven-day trend and replay figures. The store reads the current day
 * through the lambda passed at construction, so each test moves time by reassigning `today`
 * between calls. Results are read through snapshot(), and a second store built over the same
 * key-value store must return an equal snapshot.
 */
package com.dramerel.interestdashboard

import com.dramerel.kvstore.InMemoryKeyValueStore
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class InterestStatsStoreTest {
    private val kv = InMemoryKeyValueStore()
    /**
     * Mutable and captured by the clock lambda below, so changing it moves the store's day without
     * building a new store.
     */
    private var today: LocalDate = LocalDate.of(2024, 3, 10)
    private val store = InterestStatsStore(kv) { today }

    @Test
    fun activeStreakGrowsOnConsecutiveDaysOnlyAndRestartsAfterAGap() {
        // A game and a lesson on the same day make one active day, so the streak is 1, not 2.
        store.recordGameEnded(win = false)
        store.recordLessonCompleted("a")
        assertEquals(1, store.snapshot().activeStreak)
        today = today.plusDays(1)
        store.recordLessonCompleted("a")
        today = today.plusDays(1)
        store.recordGameEnded(win = true)
        store.recordGameEnded(win = true)
        // Three consecutive active days: day one, a lesson on day two, two games on day three; the
        // two games add no extra day.
        assertEquals(3, store.snapshot().activeStreak)
        today = today.plusDays(2) // a day was missed
        store.recordGameEnded(win = false)
        assertEquals(1, store.snapshot().activeStreak)
        // Stored, so a new store over the same preferences reads the same figures.
        assertEquals(store.snapshot(), InterestStatsStore(kv) { today }.snapshot())
    }

    @Test
    fun gamesWinRateAndTheSevenDayTrendCountOnlyTheirDays() {
        // Before any game is recorded, the win rate is expected to be 0.0.
        assertEquals(0.0, store.snapshot().winRate, 0.0)
        today = LocalDate.of(2024, 2, 28)
        // Counts toward totals only: 4 games with 2 wins give 0.5, while the week holds 3 games.
        store.recordGameEnded(win = true)              // 7 days back: outside the week
        today = LocalDate.of(2024, 2, 29)
        store.recordGameEnded(win = false)             // first day of the week
        store.recordLessonCompleted("a")
        today = LocalDate.of(2024, 3, 6)
        store.recordGameEnded(win = true)
        store.recordGameEnded(win = false)
        store.recordLessonCompleted("b")
        val s = store.snapshot()
        assertEquals(4, s.totalGames)
        assertEquals(2, s.totalWins)
        assertEquals(0.5, s.winRate, 1e-9)
        assertEquals(3, s.weekGames)
        assertEquals(2, s.weekLessons)
        // Seven trend entries, oldest first, ending on the current day, each date in LocalDate's
        // ISO text form.
        assertEquals((0..6).map { LocalDate.of(2024, 2, 29).plusDays(it.toLong()).toString() }, s.dailyTrend.map { it.date })
        assertEquals(listOf(1, 0, 0, 0, 0, 0, 2), s.dailyTrend.map { it.games })
        assertEquals(listOf(1, 0, 0, 0, 0, 0, 1), s.dailyTrend.map { it.lessons })
    }

    @Test
    fun lessonsCompletedTwiceOrMoreAreReplaysLedByTheirCount() {
        // L1-1 three times, L0-1 twice and L2-1 once: two lessons replayed out of three distinct
        // ones gives 2/3, leaders ordered by count, and all six completions count for the week.
        listOf("L1-1", "L0-1", "L1-1", "L2-1", "L1-1", "L0-1").forEach(store::recordLessonCompleted)
        val s = store.snapshot()
        assertEquals(2, s.replayCount)
        assertEquals(listOf("L1-1" to 3, "L0-1" to 2), s.replayLeaders)
        assertEquals(2.0 / 3, s.replayRate, 1e-9)
        assertEquals(6, s.weekLessons)
    }
}
