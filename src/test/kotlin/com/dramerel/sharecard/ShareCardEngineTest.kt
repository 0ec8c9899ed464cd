/*
 * Checks ShareCardEngine's choice of card after a completed lesson: at most one card per call, a
 * study-streak milestone before a star milestone, and each milestone given once. Cards already
 * given are kept in the key-value store, so a new engine over the same store does not repeat them.
 */
package com.dramerel.sharecard

import com.dramerel.kvstore.InMemoryKeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShareCardEngineTest {
    private val kv = InMemoryKeyValueStore()
    private val engine = ShareCardEngine(kv)

    @Test
    fun aStudyStreakMilestoneComesFirstAndEachCardComesOnce() {
        // Three stars and a two-day streak reach no milestone.
        assertNull(engine.onLessonCompleted("a", totalStarsAfter = 3, activeStreakAfter = 2))
        // Both the 3-day streak and the 10-star mark are crossed here, but only the streak card
        // comes back.
        val streak = engine.onLessonCompleted("提子", totalStarsAfter = 12, activeStreakAfter = 3)!!
        assertEquals(ShareCardKind.STUDY_STREAK, streak.kind)
        assertEquals("连续学棋 3 天", streak.headline)
        assertEquals("提子", streak.lessonTitle)
        // The star milestone crossed in the same lesson comes with the next one.
        val stars = engine.onLessonCompleted("打吃", totalStarsAfter = 12, activeStreakAfter = 3)!!
        assertEquals(ShareCardKind.STAR_MILESTONE, stars.kind)
        assertEquals(10, stars.heroValue)
        assertEquals("刚学会：打吃", stars.subline)
        // 14 stars crosses no new milestone.
        assertNull(engine.onLessonCompleted("c", totalStarsAfter = 14, activeStreakAfter = 3))
        // Remembered in the store, not in the engine object.
        assertNull(ShareCardEngine(kv).onLessonCompleted("d", totalStarsAfter = 15, activeStreakAfter = 3))
    }

    @Test
    fun aJumpOverSeveralStarMilestonesGivesTheLowestNewOneAtATime() {
        // Jumping straight to 65 stars hands out 10, 30 and 60 one call at a time, then nothing
        // until 100.
        assertEquals(10, engine.onLessonCompleted(null, 65, 1)!!.heroValue)
        val next = engine.onLessonCompleted(null, 65, 1)!!
        assertEquals("集齐 30 颗星星", next.headline)
        // With no lesson title the subline falls back to a fixed phrase.
        assertEquals("刚学会：闯关路上，星光越来越亮", next.subline)
        assertEquals(60, engine.onLessonCompleted(null, 65, 1)!!.heroValue)
        assertNull(engine.onLessonCompleted(null, 65, 1))
        assertEquals(100, engine.onLessonCompleted(null, 100, 1)!!.heroValue)
    }
}
