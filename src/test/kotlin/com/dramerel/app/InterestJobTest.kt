/*
 * Seeds interest statistics on chosen days, opens the dashboard from the 我的 tab and checks its
 * figures. Each InterestStatsStore is given a clock lambda that returns today minus a number of
 * days, so every recorded event lands on a known day.
 */
package com.dramerel.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.interestdashboard.InterestStatsStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The interest dashboard, reached from 我的. */
@RunWith(AndroidJUnit4::class)
class InterestJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theDashboardShowsStreakGamesWinRateWeekBarsAndReplayedLessons() {
        val today = LocalDate.now()
        AppTestSupport.reset { kv ->
            AppTestSupport.seedReturningUser(kv)
            // Each call builds a store whose today is fixed back days ago, over the same
            // KeyValueStore.
            fun on(back: Long) = InterestStatsStore(kv) { today.minusDays(back) }
            // Games on days 10, 2 and 0 with two wins give 3 games, 2 wins and 2/3 shown as 67%.
            on(10).recordGameEnded(win = true)
            on(2).recordGameEnded(win = true)
            // Activity on days 2, 1 and 0 gives a 3-day streak; day 10 stands apart and does not
            // extend it.
            on(1).recordLessonCompleted("L0-1")
            on(0).apply {
                recordGameEnded(win = false)
                // Six lesson completions in all make the 6 关 figure.
                listOf("L1-1", "L1-1", "L1-1", "L0-1", "L2-1").forEach(::recordLessonCompleted)
            }
        }
        AppTestSupport.launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("查看我的成长 ❤️").performScrollTo().performClick()

        compose.onNodeWithText("连续活跃天数").assertExists()
        compose.onAllNodesWithText("3").assertCountEquals(2) // streak and games
        compose.onNodeWithText("67%").assertExists()
        compose.onNodeWithText("2 盘").assertExists()
        compose.onNodeWithText("6 关").assertExists()
        val fmt = DateTimeFormatter.ofPattern("MM-dd")
        // The week bars cover today and the six days before, so day 7 must be absent.
        for (back in 0L..6L) compose.onNodeWithText(today.minusDays(back).format(fmt)).assertExists()
        compose.onNodeWithText(today.minusDays(7).format(fmt)).assertDoesNotExist()
        // Of those seven days only days 2 and 0 had a game, giving two 1 bars and five 0 bars.
        compose.onAllNodesWithText("1").assertCountEquals(2) // bars of the two days with a game
        compose.onAllNodesWithText("0").assertCountEquals(5)
        // L1-1 three times and L0-1 twice are the two repeated lessons. L2-1, done once, is
        // expected not to be listed.
        compose.onNodeWithText("2 个").performScrollTo()
        compose.onNodeWithText("一颗子的气").assertExists()
        compose.onNodeWithText("玩了 3 遍").assertExists()
        compose.onNodeWithText("棋盘上的点").assertExists()
        compose.onNodeWithText("玩了 2 遍").assertExists()
        compose.onNodeWithText("提子").assertDoesNotExist()

        compose.onNodeWithText("← 返回").performScrollTo().performClick()
        compose.onNodeWithText("成就勋章").assertExists()
    }
}
