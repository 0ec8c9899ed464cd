/*
 * Exercises LessonSessionViewModel over a two-step lesson built in code, then loads the shipped
 * level files from src/main/assets through CurriculumCatalog. The first step is a point-selection
 * task on an empty board, the second a capture to play among set-up stones. The session is driven
 * by tap and nextStep and read back through its state values. Resuming is checked by constructing
 * a session at a given step with a carried wrong count. Loading requires every shipped step to
 * parse and every playMove answer to be legal, and a truncated or missing file must drop only its
 * own level.
 */
package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.runner.RunWith

/** The lesson session's rules and the loading of the level files. */
@OptIn(ExperimentalCoroutinesApi::class)
// Under Robolectric: kotlin.random and kotlinx-coroutines-test look up android.os.Build, which
// only the sandbox can load once Robolectric tests share this JVM.
@RunWith(AndroidJUnit4::class)
class LessonRulesTest {
    /**
     * Two answers on an empty 9×9 board, so the first find reports one left and the second
     * completes the step.
     */
    private val corners = LessonStep(
        kind = "selectPoints", boardSize = 9, black = emptyList(), white = emptyList(),
        prompt = "find", answers = listOf("A9", "J9"), explain = "corners", hint = "edges",
    )
    /**
     * White E5 is bordered by black D5, F5 and E6, leaving E4 as its last liberty and the only
     * answer; no hint is given, which the resume test relies on.
     */
    private val capture = LessonStep(
        kind = "playMove", boardSize = 9, black = listOf("D5", "F5", "E6"), white = listOf("E5"),
        prompt = "capture", answers = listOf("E4"), explain = "captured",
    )
    private val lesson = Lesson("t", "title", "story", listOf(corners, capture))
    private fun pt(gtp: String) = GoBoard.point(gtp, 9)!!

    @Test
    fun stepsAreSolvedWrongTapsCountAndCostStars() = with(TestScope()) {
        // TestScope is the session's coroutine scope, so the later clearing of flashCaptures runs
        // only when advanceUntilIdle is called.
        val vm = LessonSessionViewModel(lesson, this)
        vm.tap(pt("A9"))
        assertEquals("对！还有 1 个，继续找！", vm.message.value)
        vm.tap(pt("A9")) // a found point again is no mistake
        vm.tap(pt("E5"))
        assertEquals(1, vm.wrongAttempts.value)
        assertEquals("这个点不对哦，再想想～", vm.message.value)
        vm.tap(pt("J9"))
        assertEquals(setOf(pt("A9"), pt("J9")), vm.foundPoints.value)
        assertTrue(vm.showExplain.value)
        vm.tap(pt("B2")) // ignored while the explanation is open
        assertEquals(1, vm.wrongAttempts.value)

        vm.nextStep()
        assertEquals(1, vm.stepIndex.value)
        assertEquals("capture", vm.message.value)
        assertTrue(vm.foundPoints.value.isEmpty())
        assertFalse(vm.showExplain.value)
        // An occupied point counts as a miss, taking the tally from 1 to 2; D4 makes it 3, at
        // which the hint ring appears and stars drop to 2.
        vm.tap(pt("E6")) // occupied, not the answer
        assertNull(vm.visualHintPoint)
        vm.tap(pt("D4"))
        assertEquals(3, vm.wrongAttempts.value)
        assertEquals(pt("E4"), vm.visualHintPoint) // the hint ring after three misses
        assertEquals(2, vm.earnedStars)

        vm.tap(pt("E4"))
        assertEquals("正确！", vm.message.value)
        assertEquals(GoPlayer.BLACK.raw, vm.board.value.stone(pt("E4")))
        assertEquals(0, vm.board.value.stone(pt("E5")))
        assertEquals(listOf(pt("E5")), vm.flashCaptures.value)
        assertEquals(pt("E4"), vm.lastMove.value)
        advanceUntilIdle()
        assertTrue(vm.flashCaptures.value.isEmpty())
        assertFalse(vm.finished.value)
        // nextStep on the last step finishes the lesson instead of advancing; stars stay at 2
        // because no miss was added.
        vm.nextStep()
        assertTrue(vm.finished.value)
        assertEquals(2, vm.earnedStars)
    }

    @Test
    fun aSessionResumesAtItsStepWithItsWrongCount() {
        // Six carried misses are already past the three-miss threshold, so the hint ring shows at
        // once and stars fall to 1, against 2 for three misses.
        val vm = LessonSessionViewModel(lesson, TestScope(), startStep = 1, initialWrongAttempts = 6)
        assertEquals(1, vm.stepIndex.value)
        assertEquals("第 2/2 关", vm.progressText)
        assertEquals("capture", vm.message.value)
        assertEquals(GoPlayer.WHITE.raw, vm.board.value.stone(pt("E5")))
        assertEquals(6, vm.wrongAttempts.value)
        assertEquals(1, vm.earnedStars)
        assertEquals(pt("E4"), vm.visualHintPoint)
        assertEquals("再仔细看看棋盘", vm.hint) // the step has no hint of its own

        // A startStep past the end is clamped to the last step, index 1, rather than rejected.
        val beyond = LessonSessionViewModel(lesson, TestScope(), startStep = 9)
        assertEquals(1, beyond.stepIndex.value)
        assertEquals("capture", beyond.message.value)
    }

    @Test
    fun theShippedLevelsLoadAndABadFileIsDropped() {
        val assets = File("src/main/assets")
        // loadAll asks the opener by level name, such as L3Curriculum, and the opener maps it to
        // <name>.json, giving null when no such file exists.
        val shipped = CurriculumCatalog.loadAll { File(assets, "$it.json").takeIf(File::exists)?.inputStream() }
        assertEquals(listOf("L0", "L1", "L2", "L3", "L4", "L5", "L6"), shipped.map { it.id })
        // Every point of a step must parse at its board size and every kind must be known; each
        // playMove answer is played on a fresh setup board, so a rule error thrown by play fails
        // the test.
        for (step in shipped.flatMap { it.lessons }.flatMap { it.steps }) {
            val points = step.black + step.white + step.answers
            assertTrue(step.prompt, points.all { CurriculumLoader.point(it, step.boardSize) != null })
            assertTrue(step.prompt, LessonStepKind.from(step.kind) != null)
            if (step.kind == "playMove") for (answer in step.answers) {
                val board = CurriculumLoader.setupBoard(step)
                board.play(GoMove.Play(CurriculumLoader.point(answer, step.boardSize)!!), step.mover)
            }
        }

        // L3 gets truncated JSON and L5 gets null; both levels are dropped and the other five keep
        // their order.
        val broken = CurriculumCatalog.loadAll { name ->
            when (name) {
                "L3Curriculum" -> "{\"id\": \"L3\", \"title\": ".byteInputStream()
                "L5Curriculum" -> null
                else -> File(assets, "$name.json").inputStream()
            }
        }
        assertEquals(listOf("L0", "L1", "L2", "L4", "L6"), broken.map { it.id })
        // Text holding only id, title and subtitle loads as null.
        assertNull(CurriculumLoader.loadLevel("""{"id": "X", "title": "t", "subtitle": "s"}"""))
    }
}
