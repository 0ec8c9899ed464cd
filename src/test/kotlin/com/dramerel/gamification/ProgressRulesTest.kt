package com.dramerel.gamification

import com.dramerel.curriculum.CurriculumLevel
import com.dramerel.curriculum.Lesson
import com.dramerel.kvstore.InMemoryKeyValueStore
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stars, checkpoints, the study streak and unlocking, as the home and the lessons use them. */
class ProgressRulesTest {
    private val kv = InMemoryKeyValueStore()

    private fun lesson(id: String) = Lesson(id, id, "", emptyList())
    private fun level(id: String, vararg lessons: String) =
        CurriculumLevel(id, id, "", lessons.map(::lesson))

    @Test
    fun starsKeepTheBestAndAllProgressSurvivesANewStore() {
        val store = ProgressStore(kv)
        store.record("a", 0)
        store.record("a", 7) // a worse result keeps the best
        store.record("b", 3)
        store.record("c", 40) // never below one star
        assertEquals(mapOf("a" to 3, "b" to 2, "c" to 1), store.stars.value)
        store.saveCheckpoint("d", 2, 4)
        store.markStudiedToday()

        // Stars, checkpoints and streak are stored apart and read back by the next start.
        val again = ProgressStore(kv)
        assertEquals(mapOf("a" to 3, "b" to 2, "c" to 1), again.stars.value)
        assertEquals(6, again.getTotalStars())
        assertEquals(LessonCheckpoint(2, 4), again.checkpoint("d"))
        assertEquals(1, again.streakDays.value)
    }

    @Test
    fun checkpointsAreSavedClearedAndDroppedOnCompletion() {
        val store = ProgressStore(kv)
        store.saveCheckpoint("a", 1, 0)
        store.saveCheckpoint("b", 0, 2) // wrong answers alone are worth keeping
        assertEquals(mapOf("a" to LessonCheckpoint(1, 0), "b" to LessonCheckpoint(0, 2)), store.checkpoints.value)
        store.saveCheckpoint("a", 0, 0) // back at the start: nothing to resume
        assertNull(store.checkpoint("a"))
        store.record("b", 2) // finishing the lesson ends its checkpoint
        assertNull(store.checkpoint("b"))
        store.saveCheckpoint("c", 2, 1)
        store.clearCheckpoint("c")
        assertTrue(ProgressStore(kv).checkpoints.value.isEmpty())
    }

    @Test
    fun theStreakGrowsOnConsecutiveDaysAndRestartsAfterAGap() {
        var day = LocalDate.of(2026, 3, 1)
        val now = { Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()) }
        val store = ProgressStore(kv, now)
        store.markStudiedToday()
        store.markStudiedToday() // twice on one day counts once
        assertEquals(1, store.streakDays.value)
        day = day.plusDays(1); store.markStudiedToday()
        day = day.plusDays(1); store.markStudiedToday()
        assertEquals(3, store.streakDays.value)
        day = day.plusDays(2); store.markStudiedToday() // a day missed
        assertEquals(1, store.streakDays.value)
        day = day.plusDays(1)
        val later = ProgressStore(kv, now)
        assertEquals(1, later.streakDays.value)
        later.markStudiedToday()
        assertEquals(2, later.streakDays.value)
    }

    @Test
    fun levelsAndLessonsUnlockByThePreviousStars() {
        val levels = listOf(level("L0", "a", "b"), level("L1", "c", "d"), level("L2", "e"), level("L3"), level("L4", "f"))
        val store = ProgressStore(kv)
        assertTrue(store.isLevelUnlocked(0, levels))
        assertFalse(store.isLevelUnlocked(1, levels))
        assertTrue(store.isUnlocked(0, levels[0].lessons))
        assertFalse(store.isUnlocked(1, levels[0].lessons))

        store.record("a", 0)
        assertTrue(store.isUnlocked(1, levels[0].lessons))
        assertFalse(store.isLevelUnlocked(1, levels)) // "b" still has no star
        assertEquals(1, store.completedLessons(levels[0]))

        store.record("b", 5)
        assertTrue(store.isLevelUnlocked(1, levels))
        assertEquals(2, store.completedLessons(levels[0]))
        assertFalse(store.isLevelUnlocked(2, levels)) // only the level just before counts
        store.record("c", 0); store.record("d", 0)
        assertTrue(store.isLevelUnlocked(2, levels))
        assertFalse(store.isLevelUnlocked(3, levels))
        store.record("e", 0)
        assertTrue(store.isLevelUnlocked(4, levels)) // an empty level does not block
        assertFalse(store.isLevelUnlocked(5, levels))
        assertFalse(store.isUnlocked(2, levels[0].lessons))
    }
}
