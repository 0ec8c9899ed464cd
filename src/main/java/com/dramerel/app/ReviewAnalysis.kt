package com.dramerel.app

import androidx.compose.runtime.MutableState

import com.dramerel.review.ReviewEngine
import com.dramerel.review.ReviewResult

/**
 * Analyzes [moveTokens] on a board of [boardSize]; stores the outcome in
 * [result], or the failure's message (or the failure itself as text) in
 * [errorText], and returns the outcome.
 */
fun runReviewAnalysis(
    boardSize: Int,
    moveTokens: List<String>,
    result: MutableState<ReviewResult?>,
    errorText: MutableState<String?>,
): Result<ReviewResult> =
    runCatching { ReviewEngine().analyze(boardSize, 7.5, 100, moveTokens) }
        .onSuccess { result.value = it }
        .onFailure { errorText.value = it.message ?: it.toString() }
