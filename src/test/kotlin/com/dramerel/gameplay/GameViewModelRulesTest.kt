package com.dramerel.gameplay

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.playai.AiEngineError
import com.dramerel.playai.AiEnginePort
import com.dramerel.playai.AiLevel
import com.dramerel.playai.EngineRegistry
import com.dramerel.sgf.SgfDocument
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The game controller against a scripted engine: goals, undo, passes, odd replies and failures.
 * Runs under Robolectric for the reason given in GoRulesTest (here: kotlinx.coroutines probes
 * android.os.Build when it looks for a main dispatcher).
 */
@RunWith(AndroidJUnit4::class)
class GameViewModelRulesTest {
    /** Answers each request with the next scripted reply, or throws it when it is an exception. */
    private class ScriptedEngine(vararg replies: Any) : AiEnginePort {
        val queue = ArrayDeque(replies.toList())
        val requests = mutableListOf<Triple<GoPlayer, Int, List<String>>>()
        override val displayName = "script"
        override suspend fun genMove(size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>): String {
            requests += Triple(color, visits, moves)
            val r = queue.removeFirst()
            if (r is Exception) throw r
            return r as String
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun game(engine: AiEnginePort) = GameViewModel(
        5, GoPlayer.BLACK, GameMode.CaptureGoal(1), AiLevel.LITTLE_HELPER,
        EngineRegistry(customEngineFactory = { engine }), TestScope(UnconfinedTestDispatcher()),
    )

    private fun p(gtp: String) = GoBoard.point(gtp, 5)!!
    private fun GameViewModel.stones() = board.value.grid.count { it != 0 }

    @Test
    fun theFirstSideToReachTheCaptureTargetWins() {
        val e = ScriptedEngine("a1")
        val vm = game(e)
        vm.tap(p("B1"))
        assertEquals(listOf("B B1"), e.requests.single().third)
        assertEquals(GoPlayer.WHITE.raw, vm.board.value.stone(p("A1")))
        assertEquals("轮到你了", vm.message.value)
        vm.tap(p("A1"))
        assertEquals("这里已经有棋子啦", vm.message.value)
        vm.tap(p("A2"))
        assertEquals(GamePhase.HumanWon("率先吃到 1 子，你赢了！🎉"), vm.phase.value)
        assertEquals(1, vm.humanCaptures)
        assertEquals(listOf(p("A1")), vm.flashCaptures.value)
        vm.tap(p("C3"))
        assertEquals(1, e.requests.size)
        assertEquals(2, vm.stones())

        // With the human on White the engine opens, and its capture ends the game.
        val ai = ScriptedEngine("a2", "b1")
        val lost = game(ai)
        lost.restart(5, GoPlayer.WHITE, GameMode.CaptureGoal(1), AiLevel.LITTLE_HELPER)
        assertEquals(GoPlayer.BLACK, ai.requests.single().first)
        lost.tap(p("A1"))
        assertEquals(listOf("B A2", "W A1"), ai.requests[1].third)
        assertEquals(GamePhase.AiWon("对方先吃够了，再来一局一定赢！"), lost.phase.value)
        assertEquals(1, lost.aiCaptures)
    }

    @Test
    fun undoTakesBackTheHumanMoveAndTheReplyAlsoAfterTheGameEnded() {
        val e = ScriptedEngine("a1", "e5", "e4")
        val vm = game(e)
        vm.tap(p("B1"))
        val afterFirst = vm.board.value.grid.toList()
        vm.tap(p("C3"))
        vm.undo()
        assertEquals(afterFirst, vm.board.value.grid.toList())
        assertEquals("悔棋成功，再想一想", vm.message.value)
        assertEquals(listOf("B B1", "W A1"), SgfDocument.toGtpTokens(vm.exportSGF(), 5))
        vm.tap(p("D4"))
        assertEquals(listOf("B B1", "W A1", "B D4"), e.requests.last().third)

        // A win, then undo: the capture is gone and it is the human's move again.
        vm.tap(p("A2"))
        assertTrue(vm.phase.value is GamePhase.HumanWon)
        vm.undo()
        assertEquals(GamePhase.Playing, vm.phase.value)
        assertTrue(vm.isHumanTurn)
        assertEquals(0, vm.humanCaptures)
        assertEquals(GoPlayer.WHITE.raw, vm.board.value.stone(p("A1")))
        assertEquals(listOf("B B1", "W A1", "B D4", "W E4"), SgfDocument.toGtpTokens(vm.exportSGF(), 5))
    }

    @Test
    fun passesResignationAndUnplayableRepliesKeepTheGameGoing() {
        val e = ScriptedEngine("pass", "c3", "zz", "resign", "d4")
        val vm = game(e)
        vm.humanPass()
        assertEquals(listOf("B PASS"), e.requests[0].third)
        assertEquals("对方停着了，轮到你", vm.message.value)
        assertTrue(vm.isHumanTurn)
        // Pass, pass: undo returns to the empty board with the human to move.
        vm.undo()
        assertTrue(vm.isHumanTurn)
        assertEquals(0, vm.board.value.moveHistory.size)

        // An occupied point and an unreadable point are bad replies: nothing is placed, and the
        // player is told to tap again, which asks the engine again.
        vm.tap(p("C3"))
        assertEquals(1, vm.stones())
        assertEquals(GamePhase.Playing, vm.phase.value)
        assertEquals("对方想棋遇到点小问题，再点一下试试~", vm.message.value)
        vm.tap(p("E5"))
        assertEquals(1, vm.stones())
        assertEquals(listOf("B C3"), e.requests[2].third)
        vm.tap(p("E5"))
        assertEquals(GamePhase.HumanWon("对方认输了，你赢啦！"), vm.phase.value)

        // The coach asks for the human's colour, with at least 64 visits, and changes nothing.
        vm.undo()
        val grid = vm.board.value.grid.toList()
        assertEquals(p("D4"), runBlocking { vm.coachSuggest() })
        assertEquals(GoPlayer.BLACK, e.requests.last().first)
        assertTrue(e.requests.last().second >= 64)
        assertEquals(grid, vm.board.value.grid.toList())
    }

    @Test
    fun engineFailuresLeaveTheBoardAndTheNextTapAsksAgain() {
        val e = ScriptedEngine(AiEngineError.Network("down"), AiEngineError.BadResponse, IllegalStateException("boom"), "a1")
        val vm = game(e)
        vm.tap(p("C3"))
        assertEquals("网络实在连不上，等信号好一些再继续~", vm.message.value)
        assertEquals(GamePhase.Playing, vm.phase.value)
        vm.tap(p("D4"))
        assertEquals("对方想棋遇到点小问题，再点一下试试~", vm.message.value)
        vm.tap(p("D4"))
        assertTrue(vm.message.value, vm.message.value.startsWith("引擎走神了（"))
        assertEquals(1, vm.stones())
        vm.tap(p("D4"))
        assertEquals("轮到你了", vm.message.value)
        assertEquals(GoPlayer.WHITE.raw, vm.board.value.stone(p("A1")))
        assertTrue(e.requests.all { it.third == listOf("B C3") })
    }

    @Test
    fun passesGiveNewBoardsAndUndoWaitsForTheEngine() {
        val reply = CompletableDeferred<String>()
        val vm = game(object : AiEnginePort {
            override val displayName = "slow"
            override suspend fun genMove(size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>) = reply.await()
        })
        val start = vm.board.value
        vm.humanPass()
        val passed = vm.board.value
        assertNotSame(start, passed)
        assertEquals(GoPlayer.WHITE, passed.turn)
        // Undo while the engine thinks takes nothing back, and the human still can't move.
        vm.undo()
        assertEquals(GamePhase.Thinking, vm.phase.value)
        vm.tap(p("D4"))
        assertEquals(0, vm.stones())
        reply.complete("pass")
        assertEquals("对方停着了，轮到你", vm.message.value)
        assertTrue(vm.isHumanTurn)
        assertNotSame(passed, vm.board.value)
    }
}
