/*
 * Describes one recorded move of a famous game, which the replay turns into a board position after
 * each move.
 */
package com.dramerel.famousgames

import kotlinx.serialization.Serializable

@Serializable
data class FamousMove(
    val player: String,            // "W" 为白，其余视为黑
    val coord: String,             // 坐标或 "PASS"
    val comment: String? = null,   // 该手解说
    val order: Int,
)
