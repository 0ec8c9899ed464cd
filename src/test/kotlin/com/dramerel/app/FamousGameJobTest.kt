/*
 * Walks the famous-games tab from the list into one game and checks stepping, autoplay, pause, the
 * jump to the end and going back. The game's story and epilogue come from AppServices.famousGames,
 * so the test follows its data rather than fixed text.
 */
package com.dramerel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The famous games, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class FamousGameJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aGameReplaysMoveByMoveWithItsStoryCommentaryAndEpilogue() {
        AppTestSupport.reset { AppTestSupport.seedReturningUser(it) }
        AppTestSupport.launch()
        compose.onNodeWithText("名局").performClick()
        compose.onNodeWithText("1933 · 吴清源（黑）对 本因坊秀哉（白）").assertExists()
        compose.onNodeWithText("1846 · 秀策（黑）对 井上幻庵因硕（白）").assertExists()
        compose.onNodeWithText("耳赤之局").performClick()
        val game = AppServices.famousGames.first { it.title == "耳赤之局" }
        // Move 0 shows the story, and stepping back from move 1 must bring it back.
        compose.onNodeWithText("第 0 手 / 共 20 手").assertExists()
        compose.onNodeWithText(game.story).assertExists()

        compose.onNodeWithText("下一手").performClick()
        compose.onNodeWithText("第 1 手 / 共 20 手").assertExists()
        compose.onNodeWithText("黑1下在右上角的小目。").assertExists()
        compose.onNodeWithText("上一手").performClick()
        compose.onNodeWithText(game.story).assertExists()

        // With the clock under manual control, autoplay only advances when the test moves time.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("▶").performClick()
        // The first autoplay step must have landed within 1650 ms and the second within a further
        // 1600 ms. A slower autoplay interval would break these waits.
        compose.mainClock.advanceTimeBy(1_650)
        compose.onNodeWithText("第 1 手 / 共 20 手").assertExists()
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText("白2占左上角的小目。").assertExists()
        compose.onNodeWithText("⏸").performClick()
        // After pause, 3200 ms of clock leave the game on move 2.
        compose.mainClock.advanceTimeBy(3_200)
        compose.onNodeWithText("第 2 手 / 共 20 手").assertExists()
        compose.mainClock.autoAdvance = true

        compose.onNodeWithText("终局").performClick()
        compose.onNodeWithText("第 20 手 / 共 20 手").assertExists()
        compose.onNodeWithText(game.epilogue).assertExists()
        // 下一手 at the last move stays at 20 of 20.
        compose.onNodeWithText("下一手").performClick()
        compose.onNodeWithText("第 20 手 / 共 20 手").assertExists()

        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("名局研究").assertExists()
        compose.onNodeWithText("AlphaGo的第37手").assertExists()
    }
}
