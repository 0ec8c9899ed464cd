/*
 * Drives MainActivity on a 5×5 board through the Compose test rule: each test seeds storage and
 * launches with start, opens the play tab, then taps cells and buttons. The stones are read back
 * from the rendered pixels by drawn and look, not from app state, so the assertions check what a
 * player would see. playToWin and playToLose are simple Black strategies that try each candidate
 * move on a cloned GoBoard, and they repeat until the win or loss line appears. Two tests start an
 * EngineGatewayProcess and close it part-way through, to reach the helper's fallback and the
 * review's failure message.
 */
package com.dramerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn
import com.dramerel.coachkit.CoachPhrases
import com.dramerel.kvstore.KeyValueStore
import com.dramerel.onboarding.FirstGamePlan
import com.dramerel.onboarding.OnboardingStore
import com.dramerel.review.ReviewGrade
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Play against the AI, the first-game shield and the AI review, from MainActivity on a 5×5 board. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayAndReviewJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>
    private val n = 5
    /**
     * Every point, row by row: index i becomes (i % n, i / n), so on 5×5 index 7 is (2, 1).
     */
    private val all = (0 until n * n).map { GoPoint(it % n, it / n) }
    private val win = "率先吃到 1 子，你赢了！🎉"
    private val loss = "对方先吃够了，再来一局一定赢！"
    private val shield = "✨ 新手第一局 · 先吃掉 1 颗棋就赢"

    /**
     * drawn and look read the activity through app, and only this method assigns it, so every test
     * calls start before touching the board.
     */
    private fun start(seed: (KeyValueStore) -> Unit) {
        AppTestSupport.reset(seed)
        app = AppTestSupport.launch()
        AppTestSupport.ttsReady()
    }

    private fun returning(kv: KeyValueStore) {
        AppTestSupport.seedReturningUser(kv)
        OnboardingStore(kv).markShieldOptedOut()
    }

    /**
     * With substring false the whole text must match; with true, any node whose text contains it
     * counts.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Joins every text piece of the first node that contains part, so a caller can cut out the
     * rest of the line, such as the coordinate after "试试下在 ".
     */
    private fun textOf(part: String) =
        compose.onNodeWithText(part, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    /**
     * Requires a click action as well as the text, so a plain label with the same words is not
     * picked. Tabs and dialog buttons pass scroll = false. waitForIdle lets the UI settle before
     * the next read.
     */
    private fun click(text: String, scroll: Boolean = true) {
        compose.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun openPlayTab() = click("对弈吧", scroll = false)

    private fun newGame(level: String) {
        compose.onNodeWithText("新对局").assertExists()
        listOf("5路", "1", level, "开始对局！").forEach { click(it) }
        compose.onNodeWithText("新对局").assertDoesNotExist()
    }

    /**
     * Aims at the cell's centre and uses the width for both axes: on a 500 px board, point (2, 2)
     * is clicked at (250, 250).
     */
    private fun tap(p: GoPoint) {
        val board = compose.onNodeWithContentDescription("棋盘")
        val w = board.fetchSemanticsNode().size.width.toFloat()
        board.performTouchInput { click(Offset((p.x + 0.5f) * w / n, (p.y + 0.5f) * w / n)) }
        compose.waitForIdle()
    }

    /** The board as drawn: the colour at (x, y), counted in cells from its top-left corner. */
    private fun drawn(): (Float, Float) -> Int {
        // Waits first so the bitmap shows the latest move, then draws the whole decor view and
        // samples it in cell units; x = 2.5 is the middle of column 2.
        compose.waitForIdle()
        val r = compose.onNodeWithContentDescription("棋盘").fetchSemanticsNode().boundsInWindow
        lateinit var bmp: Bitmap
        app.onActivity { a ->
            val v = a.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        return { x, y -> bmp.getPixel((r.left + x * r.width / n).toInt(), (r.top + y * r.width / n).toInt()) }
    }

    /** The stones a player sees, read off each point beside its centre (away from marks and lines). */
    private fun look(): GoBoard {
        val px = drawn()
        return GoBoard(n).also { b ->
            for (p in all) {
                // Samples at 0.7 of the cell, off the centre where the last-move mark and the grid
                // lines are drawn.
                val c = px(p.x + 0.7f, p.y + 0.7f)
                // A sum of red, green and blue below 150 reads as Black and above 740 as White;
                // anything between is left empty.
                val light = Color.red(c) + Color.green(c) + Color.blue(c)
                if (light < 150) b.forcePlace(p, GoPlayer.BLACK) else if (light > 740) b.forcePlace(p, GoPlayer.WHITE)
            }
        }
    }

    /**
     * Looks near the cell's right edge at mid-height and counts a bluish pixel (blue over 180, red
     * under 120) as the hint ring.
     */
    private fun hintRingAt(p: GoPoint) = drawn()(p.x + 0.9f, p.y + 0.5f).let { Color.blue(it) > 180 && Color.red(it) < 120 }

    /**
     * Plays on a clone and returns it, or null when setTurn or play throws, which marks the move
     * as illegal.
     */
    private fun after(b: GoBoard, p: GoPoint, c: GoPlayer) =
        b.clone().takeIf { runCatching { it.setTurn(c); it.play(GoMove.Play(p), c) }.isSuccess }

    /**
     * A plain move adds one stone, so a count that does not grow means stones were removed: 6
     * stones before and 6 after is a capture. A null result gives false.
     */
    private fun takes(b: GoBoard, p: GoPoint, c: GoPlayer) =
        after(b, p, c)?.let { a -> a.grid.count { it != 0 } <= b.grid.count { it != 0 } } == true

    /** Black takes a stone when it can, never leaves White a capture, and takes back a dead end. */
    private fun playToWin() {
        // Each entry holds the position key and the move played from it, so an undo can mark that
        // move as a dead end for that position.
        val played = mutableListOf<Pair<String, GoPoint>>()
        val deadEnds = mutableMapOf<String, MutableSet<GoPoint>>()
        repeat(40) {
            if (shows(win)) return
            val b = look()
            // The joined grid is the key of the current position for deadEnds.
            val key = b.grid.joinToString("")
            val legal = all.filter { after(b, it, GoPlayer.BLACK) != null && it !in deadEnds[key].orEmpty() }
            // Any capturing move wins first. Otherwise only moves after which White has no capture
            // are kept, scored as the new stone's liberties minus ten times the liberties of all
            // stones of value 2: 3 own and 4 opposing liberties score 3 − 40 = −37.
            val move = legal.firstOrNull { takes(b, it, GoPlayer.BLACK) } ?: legal
                .map { it to after(b, it, GoPlayer.BLACK)!! }
                .filter { (_, a) -> all.none { takes(a, it, GoPlayer.WHITE) } }
                .maxByOrNull { (m, a) -> a.liberties(m).size - 10 * all.filter { a.stone(it) == 2 }.sumOf { a.liberties(it).size } }
                ?.first
            // With nothing playable, the last move is popped, remembered as a dead end for the
            // position it was played from, and taken back with 悔棋.
            if (move == null) {
                val (k, m) = played.removeAt(played.lastIndex)
                deadEnds.getOrPut(k) { mutableSetOf() } += m
                click("悔棋")
            } else {
                played += key to move
                tap(move)
            }
        }
        fail("no capture")
    }

    /** Black keeps playing where it has fewest liberties until White takes a stone; returns Black's first move. */
    private fun playToLose(): GoPoint {
        var first: GoPoint? = null
        repeat(20) {
            if (shows(loss)) return first!!
            val b = look()
            val m = all.filter { after(b, it, GoPlayer.BLACK) != null && !takes(b, it, GoPlayer.BLACK) }
                .minBy { after(b, it, GoPlayer.BLACK)!!.liberties(it).size }
            if (first == null) first = m
            tap(m)
        }
        throw AssertionError("no loss")
    }

    @Test
    fun aGameAgainstTheOfflineHelperIsPlayedToACaptureAndCountedOnce() {
        start(::returning)
        openPlayTab()
        newGame("棋灵小伙伴（离线）")
        // After one Black move the helper answers with exactly one White stone.
        tap(GoPoint(2, 2))
        val first = look()
        assertEquals(GoPlayer.BLACK.raw, first.stone(GoPoint(2, 2)))
        assertEquals(1, first.grid.count { it == GoPlayer.WHITE.raw })
        compose.onNodeWithText("轮到你了").assertExists()

        // A pass lets White play again, giving two White stones; 悔棋 must then restore the earlier
        // board exactly.
        click("停一手")
        assertEquals(2, look().grid.count { it == GoPlayer.WHITE.raw })
        click("悔棋")
        assertEquals(first.grid.toList(), look().grid.toList())
        compose.onNodeWithText("悔棋成功，再想一想").assertExists()

        click("💡 支招")
        // The coordinate is cut from the hint text, and must be both drawn as a ring and spoken in
        // its speakable form.
        val coord = textOf("教练支招：试试下在").substringAfter("试试下在 ").substringBefore("！")
        val hint = GoBoard.point(coord, n)!!
        assertTrue(hintRingAt(hint))
        assertTrue(AppTestSupport.spoken().any { it.startsWith("教练支招：试试下在 ${CoachPhrases.speakable(coord)}！") })
        compose.onNodeWithText("💡 支招").assertDoesNotExist()
        // Eight seconds of main-looper time must remove the ring and bring back the hint button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertFalse(hintRingAt(hint))
        compose.onNodeWithText("💡 支招").assertExists()

        playToWin()
        compose.onNodeWithText("成长喜报 · 第一局胜利").assertExists()
        click("关闭", scroll = false)
        compose.onNodeWithText("8 分 · 1胜 0负").assertExists()
        click("再来一局！")
        compose.onNodeWithText(win).assertDoesNotExist()
        assertEquals(0, look().grid.count { it != 0 })
        // These rank values match the "8 分 · 1胜 0负" line checked above.
        assertEquals(listOf(8, 1, 0), AppServices.rank.let { listOf(it.points.value, it.wins.value, it.losses.value) })
        assertEquals(1, AppServices.interest.snapshot().totalWins)
        assertEquals(0.25, AppServices.difficultyDirector.autoOffset.value, 1e-9)
    }

    @Test
    fun aKataGoLevelAnswersThroughTheGatewayAndTheHelperStepsInWhenItIsDown() {
        // Started before launch; the finally block closes it again, so a failing assertion does
        // not leave it running.
        val gateway = EngineGatewayProcess()
        try {
            start(::returning)
            openPlayTab()
            newGame("山谷小狐（很温柔）")
            tap(GoPoint(2, 2))
            compose.waitUntil(10_000) { shows("轮到你了") }
            val board = look()
            assertEquals(1, board.grid.count { it == GoPlayer.WHITE.raw })

            // With the gateway closed, the next reply must come from the helper, announced by its
            // message, and the board then holds two White stones.
            gateway.close()
            tap(all.first { board.stone(it) == 0 })
            compose.waitUntil(10_000) { shows("远端高手走神了，棋灵小伙伴来帮忙！") }
            assertEquals(2, look().grid.count { it == GoPlayer.WHITE.raw })
        } finally {
            gateway.close()
        }
    }

    @Test
    fun aNewPlayerGetsTheShieldGameWithHintsAndRetriesUntilChoosingASetup() {
        // Without the opt-out that returning adds, the play tab opens straight into the shield
        // game.
        start(AppTestSupport::seedReturningUser)
        openPlayTab()
        compose.onNodeWithText(shield).assertExists()
        compose.onNodeWithText("新对局").assertDoesNotExist()
        assertTrue(AppTestSupport.spoken().contains(FirstGamePlan.SHIELD_OPENING_LINE))
        // The hint must not show at 8 s of virtual clock and must show by 9.1 s.
        compose.mainClock.advanceTimeBy(8_000)
        assertFalse(shows(FirstGamePlan.HINT_TEXT_PREFIX, substring = true))
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText(FirstGamePlan.HINT_TEXT_PREFIX, substring = true).assertExists()
        assertTrue(AppTestSupport.spoken().any { it.startsWith(FirstGamePlan.HINT_SPOKEN_PREFIX) })

        playToLose()
        compose.onNodeWithText(FirstGamePlan.RETRY_LOSE_LINE).assertExists()
        click(FirstGamePlan.RETRY_LABEL)
        compose.onNodeWithText(loss).assertDoesNotExist()
        compose.onNodeWithText(shield).assertExists()
        assertEquals(0, look().grid.count { it != 0 })
        assertFalse(AppServices.onboarding.shieldOptedOut())

        // Choosing a setup through ⚙ is what records the opt-out.
        click("⚙")
        click("开始对局！")
        assertTrue(AppServices.onboarding.shieldOptedOut())
        compose.onNodeWithText(shield).assertDoesNotExist()
    }

    @Test
    fun theReviewGradesEachTurnFromTheServiceAndReportsAFailure() {
        val gateway = EngineGatewayProcess()
        try {
            start(::returning)
            openPlayTab()
            newGame("棋灵小伙伴（离线）")
            val first = playToLose()
            click("AI回顾错题")
            // The row for move 1 is built from Black's first move in GTP form, and the text after
            // it must be one of the ReviewGrade labels.
            val row = "第 1 手 · 黑 ${GoBoard.gtpCoordinate(first, n)} · "
            compose.waitUntil(10_000) { shows(row, substring = true) }
            assertTrue(textOf(row).substringAfter(row) in ReviewGrade.entries.map { it.label })
            assertTrue(ReviewGrade.entries.any { shows(it.emoji) })
            assertTrue(shows("第 2 手 · 白 ", substring = true))
            click("返回对局", scroll = false)
            compose.onNodeWithText(loss).assertExists()

            gateway.close()
            // Points the review at the closed gateway, so the next request fails and shows 复盘没有成功.
            System.setProperty("haohao.reviewUrl", "${gateway.base}/review")
            click("AI回顾错题")
            compose.waitUntil(10_000) { shows("复盘没有成功：", substring = true) }
            click("返回对局", scroll = false)
            compose.onNodeWithText(loss).assertExists()
        } finally {
            gateway.close()
        }
    }
}
