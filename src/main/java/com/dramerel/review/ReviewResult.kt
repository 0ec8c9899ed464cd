/*
 * Wraps the list of reviewed turns in one serializable result object.
 */
package com.dramerel.review

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResult(
    val turns: List<ReviewTurn>,
)
