/*
 * Decodes curriculum JSON into levels, giving null instead of throwing on bad text or read errors,
 * and builds a lesson step's starting GoBoard from its stone lists and mover.
 */
package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object CurriculumLoader {

    /**
     * Unknown keys are ignored, so extra fields in a level file do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun loadLevel(text: String): CurriculumLevel? = runCatching { json.decodeFromString<CurriculumLevel>(text) }.getOrNull()

    fun loadLevel(stream: java.io.InputStream): CurriculumLevel? = runCatching { stream.use { loadLevel(String(it.readBytes(), Charsets.UTF_8)) } }.getOrNull()

    fun point(id: String, boardSize: Int): GoPoint? = GoBoard.point(id, boardSize)

    /** Build the board for a lesson step at exactly its intended position. */
    fun setupBoard(step: LessonStep): GoBoard {
        val board = GoBoard(step.boardSize)
        // Stone ids that point resolves to null are dropped silently; black stones go down before
        // white, then the turn is set.
        for (p in step.black) point(p, step.boardSize)?.let { board.forcePlace(it, GoPlayer.BLACK) }
        for (p in step.white) point(p, step.boardSize)?.let { board.forcePlace(it, GoPlayer.WHITE) }
        board.setTurn(step.mover)
        return board
    }
}
