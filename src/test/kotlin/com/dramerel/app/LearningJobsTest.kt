package com.dramerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.boardkernel.GoBoard
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.gamification.LessonCheckpoint
import com.dramerel.gamification.ProgressStore
import com.dramerel.puzzles.Puzzle
import com.dramerel.puzzles.PuzzleLadder
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home (大师之路), a lesson and the puzzle ladder, from MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LearningJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A home item, scrolled into view first (the home is a lazy list). */
    private fun home(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** Taps the 9×9 board at a GTP point such as "C7". */
    private fun tap(gtp: String) {
        val p = GoBoard.point(gtp, 9)!!
        compose.onNodeWithContentDescription("棋盘").performTouchInput {
            val cell = width / 9f
            click(Offset((p.x + 0.5f) * cell, (p.y + 0.5f) * cell))
        }
    }

    private fun tab(label: String) = compose.onNodeWithText(label).performClick()

    /** Whether the 9×9 board as drawn marks [gtp] as the last move: an orange dot, or a white one on a black stone. */
    private fun markedAt(app: ActivityScenario<MainActivity>, gtp: String): Boolean {
        val p = GoBoard.point(gtp, 9)!!
        val r = compose.onNodeWithContentDescription("棋盘").performScrollTo().fetchSemanticsNode().boundsInWindow
        lateinit var bmp: Bitmap
        app.onActivity { a ->
            val v = a.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        fun at(d: Float) = bmp.getPixel((r.left + (p.x + d) * r.width / 9).toInt(), (r.top + (p.y + d) * r.width / 9).toInt())
        val mark = at(0.5f)
        return Color.red(mark) > 200 && Color.green(mark) < 170 && Color.blue(mark) < 80 ||
            Color.red(mark) > 230 && Color.red(at(0.8f)) < 80
    }

    /** Scrolls to [text] and checks that it is not left behind the bottom tab bar. */
    private fun assertAboveTabs(text: String) {
        val item = compose.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot
        val tabs = compose.onNodeWithText("大师之路").fetchSemanticsNode().boundsInRoot
        assertTrue("\"$text\" is behind the tab bar", item.bottom <= tabs.top)
    }

    @Test
    fun homeShowsProgressLocksAndOpensTheFeatureCards() {
        AppTestSupport.reset { kv ->
            AppTestSupport.seedReturningUser(kv)
            // Studied on four days in a row, ending today.
            for (back in 3L downTo 0L) {
                val day = LocalDate.now().minusDays(back).atTime(12, 0).atZone(ZoneId.systemDefault())
                ProgressStore(kv) { Date.from(day.toInstant()) }.markStudiedToday()
            }
            ProgressStore(kv).apply {
                record("L0-1", 0); record("L0-2", 4); record("L1-1", 7) // 3 + 2 + 1 stars
                saveCheckpoint("L1-2", 2, 1)
            }
        }
        AppTestSupport.launch()
        compose.onNodeWithText("6").assertExists()
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("3/15").assertExists()
        // The first lesson without stars, with its checkpoint.
        home("接着上次 · 第 3 关 · 被堵住的气").assertExists()
        // L1 is open because all of L0 has stars; its rows unlock one by one.
        home("一颗子的气").assertIsEnabled().assert(hasText("再练一次"))
        home("被堵住的气").assertIsEnabled().assert(hasText("接着上次 · 第 3 关"))
        home("连起来的棋子").assertIsNotEnabled().assert(hasText("先拿到上一课的星星哦"))
        // L2 stays locked while L1 is not cleared, even its first lesson.
        home("L2 · 打吃和提子").assertExists()
        assertTrue(has("🔒"))
        home("提子").assertIsNotEnabled().assert(hasText("先拿到上一课的星星哦"))

        home("L5 段位挑战").performClick()
        compose.onNodeWithText("悔棋").assertExists()
        tab("大师之路")
        home("L6 名局研究").performClick()
        compose.onNodeWithText("名局研究").assertExists()
        tab("大师之路")
        home("死活题闯关").performClick()
        compose.onNodeWithText("读题").assertExists()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a small phone: the lesson must clear the tab bar
    fun aLessonIsSolvedOnTheBoardResumedAtItsCheckpointAndRewarded() {
        AppTestSupport.reset { AppTestSupport.seedReturningUser(it) }
        val app = AppTestSupport.launch()
        home("点我开始冒险").performClick()
        compose.onNodeWithText("第 1/3 关").assertExists()

        // Step 1 (selectPoints): the four corners.
        tap("A9")
        compose.onNodeWithText("对！还有 3 个，继续找！").assertExists()
        tap("E5")
        compose.onNodeWithText("这个点不对哦，再想想～").assertExists()
        compose.onNodeWithText("错 1").assertExists()
        assertTrue(CheerCopy.wrong.any(::has))
        compose.onNodeWithText("提示").performScrollTo().performClick()
        compose.onNodeWithText("看看棋盘最外面的四个拐角。").assertExists()
        compose.onNodeWithText("提示").performScrollTo().performClick()
        compose.onNodeWithText("看看棋盘最外面的四个拐角。").assertDoesNotExist()
        listOf("J9", "A1", "J1").forEach(::tap)
        compose.onNodeWithText("全部找对啦！").assertExists()
        assertAboveTabs("角上的点只连着两条线，是棋盘最边上的地方。")
        compose.onNodeWithText("下一关 →").performScrollTo().performClick()
        compose.onNodeWithText("第 2/3 关").assertExists()
        assertEquals(LessonCheckpoint(1, 1), AppServices.progress.checkpoint("L0-1"))

        // Left half-way through another tab; the home offers the checkpoint.
        tab("名局")
        tab("大师之路")
        home("接着上次 · 第 2 关 · 棋盘上的点").performClick()
        compose.onNodeWithText("第 2/3 关").assertExists()
        compose.onNodeWithText("错 1").assertExists()

        // Step 2 (selectPoints): the star points; step 3 (playMove): tengen.
        listOf("C7", "G7", "C3", "G3").forEach(::tap)
        compose.onNodeWithText("下一关 →").performScrollTo().performClick()
        tap("E5")
        compose.onNodeWithText("正确！").assertExists()
        compose.onNodeWithText("闯完最后一关 ⭐").performScrollTo().performClick()
        compose.onNodeWithText("闯关成功！").assertExists()
        compose.onNodeWithText("★★★").assertExists()
        compose.onNodeWithText("收下星星 ⭐").performScrollTo().performClick()

        home("连续天数").assertExists()
        home("棋盘上的点").assert(hasText("再练一次"))
        assertEquals(3, AppServices.progress.stars("L0-1"))
        assertNull(AppServices.progress.checkpoint("L0-1"))
        assertEquals(1, AppServices.progress.streakDays.value)
        val interest = AppServices.interest.snapshot()
        assertEquals(1, interest.weekLessons)
        assertEquals(0, interest.replayCount)

        // The next lesson: the step after a played one opens without the last move's mark.
        home("继续冒险").performClick()
        tap("G7")
        compose.onNodeWithText("下一关 →").performScrollTo().performClick()
        assertFalse(markedAt(app, "G7"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a small phone: the puzzle must clear the tab bar
    fun thePuzzleLadderServesItsTierCountsSolvesAndCloses() {
        AppTestSupport.reset { kv ->
            AppTestSupport.seedReturningUser(kv)
            PuzzleLadder(kv).apply { repeat(3) { record(true) } } // one step up: tier 2
        }
        val app = AppTestSupport.launch()
        home("死活题闯关").performClick()
        compose.onNodeWithText("第 2 关").assertExists()
        compose.onNodeWithText("已解 0 题").assertExists()

        fun solve(p: Puzzle) = if (p.kind == "playMove") tap(p.answers.first()) else p.answers.forEach(::tap)
        val first = AppServices.puzzlePool.filter { it.tier == 2 }.single { has(it.prompt) }
        solve(first)
        compose.onNodeWithText("已解 1 题").assertExists()
        compose.onNodeWithText(first.explain).assertExists()
        assertAboveTabs("下一题 →")
        assertEquals(1, AppServices.puzzleLadder.correctStreak.value)

        compose.onNodeWithText("下一题 →").performScrollTo().performClick()
        val second = AppServices.puzzlePool.filter { it.tier == 2 }.single { has(it.prompt) }
        assertNotEquals(first.id, second.id)
        compose.onNodeWithText("已解 1 题").assertExists()

        // After a puzzle solved by playing, the next one opens without the last move's mark.
        var solved = first
        var shown = second
        while (solved.kind != "playMove") {
            solve(shown)
            compose.onNodeWithText("下一题 →").performScrollTo().performClick()
            solved = shown
            shown = AppServices.puzzlePool.single { has(it.prompt) }
        }
        assertFalse(markedAt(app, solved.answers.first()))

        compose.onNodeWithText("关闭").performClick()
        home("连续天数").assertExists()
    }
}
