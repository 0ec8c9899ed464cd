/*
 * Holds one serializable guided lesson step: starting stones for each colour, the prompt, the
 * accepted answers, an explanation, and which side is to move.
 */
package com.dramerel.curriculum

import com.dramerel.boardkernel.GoPlayer
import kotlinx.serialization.Serializable

/** A single guided lesson step. */
@Serializable
data class LessonStep(
    val kind: String, // selectPoints | playMove
    val boardSize: Int,
    val black: List<String>,
    val white: List<String>,
    val player: String? = null,
    val prompt: String,
    val answers: List<String>,
    val explain: String,
    val hint: String? = null,
) {
    /**
     * Only an exact "W" gives White; null (the default), "B" or any other string falls back to
     * Black.
     */
    val mover: GoPlayer get() = if (player == "W") GoPlayer.WHITE else GoPlayer.BLACK
}
