/*
 * Stores one reviewed move, with its optional best move, scores and point loss used for grading.
 */
package com.dramerel.review

import kotlinx.serialization.Serializable

@Serializable
data class ReviewTurn(
    val turn: Int,
    val color: String,
    val played: String,
    val best: String? = null,
    val playedScore: Double? = null,
    val bestScore: Double? = null,
    val lossPoints: Double? = null,
)
