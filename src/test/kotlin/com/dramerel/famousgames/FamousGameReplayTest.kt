/*
 * Checks FamousGameReplay, which turns a game record into one board snapshot per position, index 0
 * being the setup and index n the position after move n. A hand-built 5×5 game mixes a capture, a
 * pass and three unplayable moves to show that failures are recorded while the position carries
 * over unchanged. Lookups by index clamp at both ends. The shipped FamousGames.json is loaded, and
 * each game must replay with no failed moves and a non-blank story and epilogue.
 */
package com.dramerel.famousgames

import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FamousGameReplayTest {
    /**
     * The fourth FamousMove argument is always 0 here; none of these assertions read it.
     */
    private fun move(player: String, coord: String, comment: String? = null) = FamousMove(player, coord, comment, 0)

    // 5×5: black B5 and white C3 set up; white A5 is then captured by black A4.
    private val game = FamousGame(
        id = "t", title = "t", year = "2000", players = "p", story = "s", boardSize = 5,
        setupBlack = listOf("B5"), setupWhite = listOf("C3"),
        moves = listOf(
            move("W", "A5", "白1"),   // 1
            move("B", "A4", "黑提"),  // 2 captures A5
            move("W", "PASS"),        // 3
            move("B", "B5"),          // 4 occupied
            move("W", "Z9"),          // 5 not a point
            move("W", "A5"),          // 6 suicide
            move("W", "D2"),          // 7 white again, legal
        ),
        epilogue = "e",
    )

    @Test
    fun setupStonesCapturesAndPassesReplayAndBadMovesAreRecordedWithoutStoppingTheGame() {
        val r = FamousGameReplay(game)
        // count is moves plus one: seven moves give eight positions.
        assertEquals(8, r.count)
        val start = r.board(0)
        assertEquals(GoPlayer.BLACK.raw, start.stone(GoPoint(1, 0)))
        assertEquals(GoPlayer.WHITE.raw, start.stone(GoPoint(2, 2)))
        assertEquals(GoPlayer.WHITE.raw, r.board(1).stone(GoPoint(0, 0)))
        assertEquals(0, r.board(2).stone(GoPoint(0, 0)))
        assertEquals(1, r.board(2).capturedByBlack)
        // failedMoves holds zero-based indices into moves: 3, 4 and 5 are B5 (occupied), Z9 (not a
        // point) and the suicidal A5; the pass at index 2 is not a failure.
        assertEquals(listOf(3, 4, 5), r.failedMoves)
        // Positions 3 to 6 follow the pass and the three failures, so each equals position 2 and
        // has no last move.
        for (at in 3..6) {
            assertArrayEquals("position after move $at", r.board(2).grid, r.board(at).grid)
            assertNull(r.lastMove(at))
        }
        assertEquals(GoPoint(0, 1), r.lastMove(2))
        // D2 on 5×5 is column 3 and, counting rows from the top, row 3.
        assertEquals(GoPoint(3, 3), r.lastMove(7))
        assertEquals(GoPlayer.WHITE.raw, r.board(7).stone(GoPoint(3, 3)))
        // Earlier snapshots are not changed by later moves.
        assertEquals(0, r.board(1).stone(GoPoint(3, 3)))
    }

    @Test
    fun positionsLastMovesAndCommentaryAreClampedAtBothEnds() {
        val r = FamousGameReplay(game)
        // An index out of range returns the very same snapshot object as the nearest end, not an
        // equal copy.
        assertSame(r.board(0), r.board(-3))
        assertSame(r.board(7), r.board(99))
        assertNull(r.lastMove(0))
        assertNull(r.lastMove(-1))
        assertNull(r.lastMove(8))
        assertNull(r.commentary(0))
        assertEquals("白1", r.commentary(1))
        assertEquals("黑提", r.commentary(2))
        // Position 7 follows a move without a comment, and 8 is past the end; both give null.
        assertNull(r.commentary(7))
        assertNull(r.commentary(8))
    }

    @Test
    fun everyShippedGameReplaysLegally() {
        val games = FamousGameLoader.loadAll(File("src/main/assets/FamousGames.json").inputStream())
        // At least three games are shipped and their ids are all distinct.
        assertTrue(games.size >= 3)
        assertEquals(games.size, games.map { it.id }.toSet().size)
        for (g in games) {
            val r = FamousGameReplay(g)
            assertEquals(g.id, emptyList<Int>(), r.failedMoves)
            assertEquals(g.moves.size + 1, r.count)
            assertTrue(g.id, g.story.isNotBlank() && g.epilogue.isNotBlank())
        }
    }
}
