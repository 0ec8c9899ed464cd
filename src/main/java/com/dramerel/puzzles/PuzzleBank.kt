/*
 * Serializable wrapper holding the puzzle list decoded from a bank document.
 */
package com.dramerel.puzzles

import kotlinx.serialization.Serializable

@Serializable
data class PuzzleBank(val puzzles: List<Puzzle>)
