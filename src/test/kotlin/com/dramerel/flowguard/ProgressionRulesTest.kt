/*
 * Checks the bookkeeping after a game, over in-memory key-value stores. It covers
 * DifficultyDirector's streak-driven offset and the level and visits it hands on, RankStore's
 * points and tiers, and InterruptionGate with RestReminder holding notices until settlement. It
 * also covers FlowDepthTracker's best unbroken focus span and ShareCardEngine's once-only cards.
 * Persistence is checked by building a second instance on the same store and reading back its
 * values. Times are passed in as plain millisecond numbers, so no clock is involved.
 */
package com.dramerel.flowguard

import com.dramerel.kvstore.InMemoryKeyValueStore
import com.dramerel.playai.AiLevel
import com.dramerel.rankchallenge.RankStore
import com.dramerel.sharecard.ShareCardEngine
import com.dramerel.sharecard.ShareCardKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a finished game changes: tuned difficulty, rank, rest notices, focus time, share cards. */
class ProgressionRulesTest {
    private val minute = 60_000L

    @Test
    fun difficultyFollowsStreaksWithinItsBoundsAndPersists() {
        val kv = InMemoryKeyValueStore()
        val d = DifficultyDirector(kv)
        d.record(win = true); d.record(win = true)
        assertEquals(0.5, d.autoOffset.value, 1e-9)
        d.record(win = true) // third in a row counts double, then the cap
        assertEquals(0.9, d.autoOffset.value, 1e-9)
        // A new director on the same store reads the streak back, so each record call is written
        // through.
        assertEquals(3, DifficultyDirector(kv).winStreak.value)
        // The three losses move the offset 0.9 → 0.4 → -0.35 → -0.9, ending at the same bound as
        // the win side, and reset the win streak.
        d.record(win = false)
        assertEquals(0.4, d.autoOffset.value, 1e-9)
        d.record(win = false)
        assertEquals(-0.35, d.autoOffset.value, 1e-9)
        d.record(win = false)
        assertEquals(-0.9, d.autoOffset.value, 1e-9)
        val reloaded = DifficultyDirector(kv)
        assertEquals(-0.9, reloaded.autoOffset.value, 1e-9)
        assertEquals(3, reloaded.lossStreak.value)
        assertEquals(0, reloaded.winStreak.value)
    }

    @Test
    fun tuningPicksTheLevelAndVisitsThatTheRegistryThenUses() {
        val kv = InMemoryKeyValueStore()
        val d = DifficultyDirector(kv)
        val tuning = DifficultyTuning(kv)
        // The 45 visits that DifficultyTuning.visits gives for KATA_MEDIUM at 16 are the ones
        // STEP_UP yields here.
        assertEquals(MatchTuning(AiLevel.KATA_MEDIUM, 16), d.tuning(AiLevel.KATA_MEDIUM, OpponentIntent.SAME_AGAIN))
        assertEquals(MatchTuning(AiLevel.KATA_MEDIUM, 45), d.tuning(AiLevel.KATA_MEDIUM, OpponentIntent.STEP_UP))
        assertEquals(45, tuning.visits(AiLevel.KATA_MEDIUM, 16))
        assertEquals(128, tuning.visits(AiLevel.KATA_STRONG, 128))
        assertEquals(0, tuning.visits(AiLevel.LITTLE_HELPER, 0))
        // Both ends hold: easing off from LITTLE_HELPER stays there with 0 visits, and stepping up
        // from KATA_MASTER stays there with 800.
        assertEquals(MatchTuning(AiLevel.LITTLE_HELPER, 0), d.tuning(AiLevel.LITTLE_HELPER, OpponentIntent.EASE_OFF))
        assertEquals(MatchTuning(AiLevel.KATA_MASTER, 800), d.tuning(AiLevel.KATA_MASTER, OpponentIntent.STEP_UP))
        assertEquals(MatchTuning(AiLevel.KATA_EASY, 4), d.tuning(AiLevel.KATA_EASY, OpponentIntent.STEP_UP))
        repeat(2) { d.record(win = false) } // -0.9 from KATA_EASY (2) falls to level 1
        assertEquals(MatchTuning(AiLevel.LITTLE_HELPER, 0), d.tuning(AiLevel.KATA_EASY, OpponentIntent.SAME_AGAIN))
    }

    @Test
    fun rankPointsDependOnTheOpponentNeverGoNegativeAndPersist() {
        val kv = InMemoryKeyValueStore()
        val rank = RankStore(kv)
        // A loss at zero points leaves zero.
        rank.record(false, AiLevel.KATA_MASTER)
        assertEquals(0, rank.points.value)
        rank.record(true, AiLevel.LITTLE_HELPER)
        rank.record(true, AiLevel.KATA_EASY)
        // Two wins give 20 points in 12级 with a quarter of the way to 11级; the loss to KATA_STRONG
        // then costs 7, leaving 13 and the lower tier 入门生.
        assertEquals(20, rank.points.value)
        assertEquals("12级", rank.tier.name)
        assertEquals("11级", rank.nextTier?.name)
        assertEquals(0.25, rank.progressToNext, 1e-9)
        rank.record(false, AiLevel.KATA_STRONG)
        val again = RankStore(kv)
        assertEquals(listOf(13, 2, 2), listOf(again.points.value, again.wins.value, again.losses.value))
        assertEquals("入门生", again.tier.name)
        // 22 wins over KATA_MASTER reach 三段, the top tier, where nextTier is null and progress
        // reads as full.
        repeat(22) { again.record(true, AiLevel.KATA_MASTER) }
        assertEquals("三段", again.tier.name)
        assertNull(again.nextTier)
        assertEquals(1.0, again.progressToNext, 1e-9)
    }

    @Test
    fun noticesWaitForTheGameToEndAndRestIsSuggestedAfterHalfAnHour() {
        val gate = InterruptionGate()
        gate.enterSettlement()
        // Settlement only follows a game: entered from IDLE, the phase stays IDLE.
        assertEquals(FocusPhase.IDLE, gate.phase.value)
        gate.enterGame()
        // During a game submit returns false and the notice is held; the settlement below hands it
        // out once and empties the queue.
        assertFalse(gate.submit(PendingNotice.rest(5)))
        gate.enterSettlement()
        assertEquals(FocusPhase.SETTLEMENT, gate.phase.value)
        assertEquals(1, gate.takePending().size)
        assertFalse(gate.hasPending)

        val rest = RestReminder(gate)
        rest.gameStarted(0)
        // 20 minutes is under the half-hour mark, so no notice, but the time is kept: 20 plus 36 −
        // 25 = 31 minutes triggers the next one, and the total then resets to 0.
        assertFalse(rest.settle(20 * minute))
        rest.gameStarted(25 * minute)
        rest.gameStarted(26 * minute) // a running game keeps its start
        assertTrue(rest.settle(36 * minute))
        val notice = gate.takePending().single()
        assertEquals(NoticeKind.REST, notice.kind)
        assertTrue(notice.message, notice.message.contains("31 分钟"))
        assertEquals(0, rest.accumulatedMillis)
        rest.gameStarted(40 * minute)
        // sessionEnded settles the running game too: 40 to 75 minutes is 35, enough alone for a
        // notice.
        rest.sessionEnded(75 * minute)
        assertTrue(gate.takePending().single().message.contains("35 分钟"))
    }

    @Test
    fun focusDepthKeepsTodaysLongestUnbrokenSpan() {
        val kv = InMemoryKeyValueStore()
        val flow = FlowDepthTracker(kv)
        flow.heartbeat(0) // before begin: ignored
        flow.begin(1_000)
        flow.heartbeat(61_000)
        flow.heartbeat(121_000)
        flow.heartbeat(400_000) // a gap longer than 90 s closes the 120 s span
        assertEquals(120, flow.todayBestSeconds.value)
        // Right after a span has been closed, the current segment is zero.
        assertEquals(0, flow.currentSegmentSeconds(500_000))
        flow.heartbeat(460_000)
        flow.end(10_000_000) // credited up to 90 s past the last beat, no further
        // The span from 400 s runs to the beat at 460 s and is credited 90 s past it, to 550 s, so
        // 150 s replaces the earlier 120.
        assertEquals(150, flow.todayBestSeconds.value)
        // No heartbeat follows this begin, so at most 90 s can count, under 150; a new tracker on
        // the store still reads 150.
        flow.begin(0)
        flow.end(200_000)
        assertEquals(150, FlowDepthTracker(kv).todayBestSeconds.value)
        // 3725 s is 62 minutes and 5 seconds; readable drops the seconds.
        assertEquals("1 小时 2 分", FlowDepthTracker.readable(3725))
    }

    @Test
    fun shareCardsMarkTheFirstWinAndEachWinStreakOnlyOnce() {
        val cards = ShareCardEngine(InMemoryKeyValueStore())
        // A loss gives no card, the first win gives FIRST_WIN, a two-win streak gives none and
        // three gives STREAK_WIN.
        assertNull(cards.onGameEnded(false, 0))
        assertEquals(ShareCardKind.FIRST_WIN, cards.onGameEnded(true, 1)?.kind)
        assertNull(cards.onGameEnded(true, 2))
        val three = cards.onGameEnded(true, 3)!!
        assertEquals(ShareCardKind.STREAK_WIN, three.kind)
        assertEquals("连胜 3 局", three.headline)
        assertNull(cards.onGameEnded(false, 3))
        // Of streaks 4 to 8 only the last produces a card, and its heroValue is 5.
        val again = (4..8).map { cards.onGameEnded(true, it) }
        assertEquals(listOf(null, null, null, null, 5), again.map { it?.heroValue })
        assertNull(cards.onGameEnded(true, 1)) // the first-win card never repeats
    }
}
