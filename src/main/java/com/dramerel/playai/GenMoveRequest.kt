/*
 * JSON body posted to genmove: game setup, side to play, visits, moves.
 */
package com.dramerel.playai

import kotlinx.serialization.Serializable

@Serializable
data class GenMoveRequest(
  val size: Int,
  val komi: Double,
  val handicap: Int,
  val color: String,
  val visits: Int,
  val moves: List<String>,
)
