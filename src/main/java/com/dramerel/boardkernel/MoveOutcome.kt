package com.dramerel.boardkernel

/**
 * Holds only the points captured by a legal move.
 */
data class MoveOutcome(
    /** Points captured by the move. */
    val capturedStones: List<GoPoint>,
)
