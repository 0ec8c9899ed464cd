/*
 * Checks the profile page against seeded stars, streak days and flow time. It then turns the voice
 * and music switches off and starts the app again to confirm both stay off. Robolectric's
 * media-player shadows are collected through a create listener, so the state of the latest player
 * shows whether music is playing.
 */
package com.dramerel.app

import android.media.MediaPlayer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.flowguard.FlowDepthTracker
import com.dramerel.gamification.ProgressStore
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaPlayer

/** The profile page, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class ProfileJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every shadow player, in creation order; started reads the last one, so it throws until a
     * player exists.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val started get() = players.last().state == ShadowMediaPlayer.State.STARTED

    /**
     * Noon of the given day in the system zone, passed as ProgressStore's clock so that each
     * markStudiedToday call lands on that day.
     */
    private fun noonOf(day: LocalDate) = Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())

    /**
     * The toggles in tree order. Turning on index 1 creates and starts a player, so index 1 acts
     * on music.
     */
    private fun switches() = compose.onAllNodes(isToggleable())

    @Test
    fun progressAndMedalsShowAndTheVoiceAndMusicSwitchesActAndPersist() {
        // Duration 200 and no preparation delay, so every shadow player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        AppTestSupport.reset { kv ->
            AppTestSupport.seedReturningUser(kv)
            // Results 0 and 4 give 3 and 2 stars, the 5 ⭐ checked below.
            ProgressStore(kv).apply { record("L0-1", 0); record("L0-2", 4) }
            for (back in 3L downTo 0L) ProgressStore(kv) { noonOf(LocalDate.now().minusDays(back)) }.markStudiedToday()
            // 754,000 ms is about 12.6 minutes, shown as 12 分钟. The hour-long idle threshold keeps
            // the gap before the heartbeat from counting as idle.
            FlowDepthTracker(kv).apply { idleThresholdMillis = 3_600_000; begin(0); heartbeat(754_000); end(754_000) }
        }
        val first = AppTestSupport.launch()
        AppTestSupport.ttsReady()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("5 ⭐").assertExists()
        compose.onNodeWithText("4 天 🔥").assertExists()
        compose.onNodeWithText("12 分钟").assertExists()
        compose.onNodeWithText("🌀").performScrollTo()
        compose.onNodeWithText("🦁").assertExists()
        compose.onAllNodesWithText("🔒").assertCountEquals(2)

        assertTrue(started)
        switches()[0].performScrollTo().assertIsOn().performClick()
        switches()[1].assertIsOn().performClick()
        assertFalse(AppServices.voiceEnabled)
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)

        // A new start keeps both choices.
        first.close()
        // The first activity is closed before launching again from the same stored state.
        AppTestSupport.allowNewInit()
        AppTestSupport.launch()
        AppTestSupport.ttsReady()
        assertFalse(started)
        compose.onNodeWithText("对弈吧").performClick()
        compose.onNodeWithText("✨ 新手第一局 · 先吃掉 1 颗棋就赢").assertExists()
        assertEquals(emptyList<String>(), AppTestSupport.spoken())
        compose.onNodeWithText("我的").performClick()
        switches()[0].performScrollTo().assertIsOff()
        val before = players.size
        switches()[1].assertIsOff().performClick()
        // Turning music back on creates exactly one new player.
        assertEquals(before + 1, players.size)
        assertTrue(started)
    }
}
