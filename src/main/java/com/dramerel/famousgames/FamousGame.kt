package com.dramerel.famousgames

import kotlinx.serialization.Serializable

/**
 * A single famous/professional game with metadata and move sequence.
 */
@Serializable
data class FamousGame(
    val id: String,
    val title: String,
    val year: String,
    val players: String,
    val story: String,
    val boardSize: Int,
    val setupBlack: List<String>,
    val setupWhite: List<String>,
    val moves: List<FamousMove>,
    val epilogue: String
)
