/*
 * Holds one puzzle as a serializable record of board size, stone placements, prompt, accepted
 * answers and explanation, and derives the side to move from the optional player code.
 */
package com.dramerel.puzzles

import com.dramerel.boardkernel.GoPlayer
import kotlinx.serialization.Serializable

@Serializable
data class Puzzle(
    val id: String,
    val tier: Int,
    val kind: String,
    val boardSize: Int,
    val black: List<String>,
    val white: List<String>,
    val player: String? = null, // "W" for White to move; anything else means Black
    val prompt: String,
    val answers: List<String>,
    val explain: String,
    val hint: String? = null,
) {
    /**
     * The getter has no backing field, so the value is recomputed on each access and
     * kotlinx.serialization leaves it out of the serialized form.
     */
    val mover: GoPlayer get() = if (player == "W") GoPlayer.WHITE else GoPlayer.BLACK
}
