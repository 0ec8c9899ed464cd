package com.dramerel.boardkernel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.playai.SimpleBot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The rules of Go the games rest on, and the offline opponent's choices. Runs under Robolectric:
 * SimpleBot's random pick initialises kotlin.random, which probes android.os.Build (android-all is
 * on the test classpath); outside the sandbox that leaves the class broken for the Robolectric
 * tests that follow in the same JVM.
 */
@RunWith(AndroidJUnit4::class)
class GoRulesTest {
    private val b = GoPlayer.BLACK
    private val w = GoPlayer.WHITE

    /** Plays the moves ("x,y") alternately from Black. */
    private fun board(size: Int, vararg moves: String) = GoBoard(size).also { g ->
        moves.forEach { m -> g.play(GoMove.Play(m.split(",").let { GoPoint(it[0].toInt(), it[1].toInt()) }), g.turn) }
    }

    @Test
    fun capturesRemoveWholeGroupsAndCountEachStoneOnce() {
        // White's corner group of three has one liberty left, touched by 1,1 from two sides.
        val g = board(5, "2,0", "0,0", "0,2", "1,0", "4,4", "0,1")
        val out = g.play(GoMove.Play(GoPoint(1, 1)), b)
        assertEquals(setOf(GoPoint(0, 0), GoPoint(1, 0), GoPoint(0, 1)), out.capturedStones.toSet())
        assertEquals(3, out.capturedStones.size)
        assertEquals(3, g.capturedByBlack)
        assertEquals(0, g.stone(GoPoint(0, 0)))
        assertEquals(w, g.turn)
        assertEquals(4, g.liberties(GoPoint(1, 1)).size)
    }

    @Test
    fun illegalMovesAreRejectedAndLeaveTheBoardAsItWas() {
        // Black's 1,0 and 0,1 wall off the corner point 0,0; Black to move.
        val g = board(5, "1,0", "4,4", "0,1", "4,3")
        val before = g.grid.copyOf()
        assertThrows(GoRuleError.NotYourTurn::class.java) { g.play(GoMove.Play(GoPoint(2, 2)), w) }
        assertThrows(GoRuleError.Occupied::class.java) { g.play(GoMove.Play(GoPoint(1, 0)), b) }
        assertThrows(GoRuleError.OutOfBounds::class.java) { g.play(GoMove.Play(GoPoint(5, 0)), b) }
        g.play(GoMove.Pass, b)
        assertFalse(g.isLegal(GoPoint(0, 0), w))
        assertThrows(GoRuleError.Suicide::class.java) { g.play(GoMove.Play(GoPoint(0, 0)), w) }
        assertEquals(before.toList(), g.grid.toList())
        assertEquals(w, g.turn)
        assertEquals(listOf(GoMove.Pass), g.moveHistory.drop(4))

        // Filling the last liberty is legal when it captures.
        val c = board(5, "1,0", "0,0", "2,2", "4,4")
        assertTrue(c.isLegal(GoPoint(0, 1), b))
        assertEquals(listOf(GoPoint(0, 0)), c.play(GoMove.Play(GoPoint(0, 1)), b).capturedStones)
        assertEquals(1, c.capturedByBlack)
    }

    @Test
    fun koForbidsTheImmediateRecaptureUntilAnotherMove() {
        // Black 1,0 0,1 1,2 around 1,1; White 2,0 3,1 2,2 around Black's 2,1.
        val g = board(5, "1,0", "2,0", "0,1", "3,1", "1,2", "2,2", "2,1")
        // White captures the black stone at 2,1 by playing 1,1.
        assertEquals(listOf(GoPoint(2, 1)), g.play(GoMove.Play(GoPoint(1, 1)), w).capturedStones)
        assertEquals(GoPoint(2, 1), g.koPoint)
        assertFalse(g.isLegal(GoPoint(2, 1), b))
        assertThrows(GoRuleError.Ko::class.java) { g.play(GoMove.Play(GoPoint(2, 1)), b) }
        g.play(GoMove.Pass, b)
        g.play(GoMove.Pass, w)
        assertNull(g.koPoint)
        assertEquals(listOf(GoPoint(1, 1)), g.play(GoMove.Play(GoPoint(2, 1)), b).capturedStones)
    }

    @Test
    fun gtpCoordinatesSkipTheLetterIAndCountRowsFromTheBottom() {
        assertEquals("A9", GoBoard.gtpCoordinate(GoPoint(0, 0), 9))
        assertEquals("J1", GoBoard.gtpCoordinate(GoPoint(8, 8), 9))
        assertEquals("T19", GoBoard.gtpCoordinate(GoPoint(18, 0), 19))
        assertEquals(GoPoint(8, 0), GoBoard.point("j9", 9))
        assertEquals(GoPoint(2, 2), GoBoard.point("C3", 5))
        for (bad in listOf("I5", "A0", "A10", "K1", "pass", "4", "")) assertNull(bad, GoBoard.point(bad, 9))
        for (y in 0 until 19) for (x in 0 until 19) {
            assertEquals(GoPoint(x, y), GoBoard.point(GoBoard.gtpCoordinate(GoPoint(x, y), 19), 19))
        }
    }

    @Test
    fun simpleBotCapturesFirstThenRescuesAndAvoidsSelfAtari() {
        val bot = SimpleBot()
        // Black stone at 0,0 in atari (white at 1,0): White takes it at 0,1.
        val capture = board(5, "0,0", "1,0", "3,3")
        repeat(10) { assertEquals(GoPoint(0, 1), bot.pickMove(capture, w)) }
        // White stone at 2,0 in atari from three sides: the only rescue is 3,0.
        val rescue = board(5, "1,0", "2,0", "2,1")
        repeat(10) { assertEquals(GoPoint(3, 0), bot.pickMove(rescue, w)) }
        // 0,0 would leave White one liberty next to Black's 1,0: never chosen while safe points remain.
        val wall = board(5, "1,0")
        repeat(30) { assertTrue(bot.pickMove(wall, w) != GoPoint(0, 0)) }
    }

    @Test
    fun simpleBotReplaysTheWireMovesWithCapturesAndAnswersInLowercaseGtp() = runBlocking<Unit> {
        val bot = SimpleBot()
        // A1 is captured by B1 and A2 in the replay; White must not answer on an occupied point.
        val moves = listOf("B B1", "W A1", "B A2", "W PASS")
        val replay = SimpleBot.replay(5, moves)!!
        assertEquals(0, replay.stone(GoPoint(0, 4)))
        assertEquals(1, replay.capturedByBlack)
        assertNull(SimpleBot.replay(5, listOf("B Z9")))
        assertNull(SimpleBot.replay(5, listOf("B")))
        repeat(10) {
            val answer = bot.genMove(5, 6.5, 0, w, 0, moves + "B C3")
            assertEquals(answer.lowercase(), answer)
            val p = GoBoard.point(answer, 5)!!
            assertTrue(answer, SimpleBot.replay(5, moves + "B C3")!!.isLegal(p, w))
        }
        // Two black eyes and nothing else empty: White has no legal move and passes.
        val full = mutableListOf<String>()
        for (y in 0 until 4) for (x in 0 until 4) if (GoPoint(x, y) != GoPoint(0, 0) && GoPoint(x, y) != GoPoint(3, 3)) {
            full += "B " + GoBoard.gtpCoordinate(GoPoint(x, y), 4); full += "W PASS"
        }
        full.removeAt(full.lastIndex)
        assertEquals("pass", bot.genMove(4, 6.5, 0, w, 0, full))
    }
}
