/*
 * Checks, under Robolectric, that a returning user's launch starts looping background music,
 * speaks a lesson's intro and step explanation, plays the wrong and correct sound effects on board
 * taps, and lowers the music while speech plays. MediaPlayer creation is intercepted before launch
 * so the test holds the player and its shadow. Taps go to grid cells of the 棋盘 node. The
 * text-to-speech progress listener is then called by hand to check the ducking and its undoing.
 */
package com.dramerel.app

import android.media.MediaPlayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.soundfx.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Narration, sound effects and background music, in a lesson opened from MainActivity. */
@RunWith(AndroidJUnit4::class)
class VoiceAndSoundJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Maps grid coordinates to a touch position: each cell is width/9 and the +0.5 centres the
     * tap, so (4, 4) lands at 4.5/9 of the width on both axes; width is used for y as well,
     * treating the node as square.
     */
    private fun tap(x: Int, y: Int) = compose.onNodeWithContentDescription("棋盘").performTouchInput {
        click(Offset((x + 0.5f) * width / 9, (y + 0.5f) * width / 9))
    }

    @Test
    fun promptsAreSpokenSoundsPlayAndTheMusicLoopsAndDucksUnderSpeech() {
        // Every media item reports a 200 ms duration with no preparation delay, so players can
        // reach STARTED without real files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        lateinit var player: MediaPlayer
        lateinit var music: ShadowMediaPlayer
        // Must be set before launch; it keeps the last MediaPlayer created, which the assertions
        // treat as the music player.
        ShadowMediaPlayer.setCreateListener { p, shadow -> player = p; music = shadow }
        AppTestSupport.reset { AppTestSupport.seedReturningUser(it) }
        AppTestSupport.launch()
        AppTestSupport.ttsReady()
        assertEquals(ShadowMediaPlayer.State.STARTED, music.state)
        assertTrue(player.isLooping)
        // 0.6 is the normal music level that the end of speech must restore below.
        assertEquals(0.6f, music.leftVolume)

        compose.onNodeWithText("继续冒险").performClick()
        compose.waitForIdle()
        // The expected narration is built from the first lesson of the first level, which the test
        // expects 继续冒险 to open for this seeded user.
        val lesson = AppServices.curriculumLevels[0].lessons[0]
        assertTrue(AppTestSupport.spoken().contains("今天我们学《${lesson.title}》。${lesson.story}"))
        // The SoundPool shadow records which resource ids were played, so the correct and wrong
        // effects can be told apart.
        val pool = shadowOf(AppServices.soundFx.pool)
        // The centre point is not an answer here, so the wrong-answer prompt and sfx_wrong are
        // expected and sfx_correct not yet.
        tap(4, 4)
        compose.waitForIdle()
        assertEquals("这个点不对哦，再想想～", AppTestSupport.spoken().last())
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_wrong))
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_correct))
        // Tapping all four corners completes the first step, after which its explanation is spoken
        // and sfx_correct has played.
        for ((x, y) in listOf(0 to 0, 8 to 0, 0 to 8, 8 to 8)) tap(x, y)
        compose.waitForIdle()
        assertTrue(AppTestSupport.spoken().contains(lesson.steps[0].explain))
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_correct))

        // Calling the progress listener directly: onStart must drop the music to 0.15 and onDone
        // restore 0.6, with playback never stopped.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener
        speech.onStart("haohao.utterance")
        assertEquals(0.15f, music.leftVolume)
        speech.onDone("haohao.utterance")
        assertEquals(0.6f, music.leftVolume)
        assertEquals(ShadowMediaPlayer.State.STARTED, music.state)
    }
}
