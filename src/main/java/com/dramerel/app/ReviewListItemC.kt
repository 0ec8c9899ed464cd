/*
 * Shows the row for an index; every item must be a ReviewTurn or the cast fails.
 */
package com.dramerel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dramerel.review.ReviewTurn

@Composable
fun LazyItemScope.ReviewListItemC(items: List<Any>, index: Int) {
    val turn = items[index] as ReviewTurn
    TurnRow(turn)
}
