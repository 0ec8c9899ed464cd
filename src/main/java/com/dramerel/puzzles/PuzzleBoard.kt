/*
 * Builds a playable GoBoard from puzzle data by force-placing black, then white stones, then
 * setting whose turn it is.
 */
package com.dramerel.puzzles

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn

/** Turns [Puzzle] data into a playable [GoBoard]. */
object PuzzleBoard {
    fun setup(puzzle: Puzzle): GoBoard {
        val board = GoBoard(puzzle.boardSize)
        // Coordinates that parse to null are skipped, not treated as errors.
        puzzle.black.forEach { point(it, puzzle.boardSize)?.let { p -> board.forcePlace(p, GoPlayer.BLACK) } }
        puzzle.white.forEach { point(it, puzzle.boardSize)?.let { p -> board.forcePlace(p, GoPlayer.WHITE) } }
        board.setTurn(puzzle.mover)
        return board
    }

    fun point(s: String, boardSize: Int): GoPoint? = GoBoard.point(s, boardSize)
    /**
     * Unparseable answers are dropped, so the result can be shorter than puzzle.answers.
     */
    fun answers(puzzle: Puzzle): List<GoPoint> =
        puzzle.answers.mapNotNull { point(it, puzzle.boardSize) }
}
