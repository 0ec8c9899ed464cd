/*
 * Draws one list row for a position by casting the stored item to ReviewTurn.
 */
package com.dramerel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dramerel.review.ReviewTurn

/**
 * Item body of the review list: shows the turn at [index] of [items].
 */
@Composable
fun LazyItemScope.ReviewListItemA(items: List<Any>, index: Int) {
    // Items that are not ReviewTurn throw ClassCastException.
    val turn = items[index] as ReviewTurn
    TurnRow(turn)
}
