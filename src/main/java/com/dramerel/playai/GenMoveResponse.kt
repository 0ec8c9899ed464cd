/*
 * JSON reply from genmove, carrying the engine's chosen move as text.
 */
package com.dramerel.playai

import kotlinx.serialization.Serializable

@Serializable
data class GenMoveResponse(
  val move: String,
)
