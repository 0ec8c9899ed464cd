/*
 * Renders the row at an index; a non-ReviewTurn item makes the cast throw.
 */
package com.dramerel.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dramerel.review.ReviewTurn

@Composable
fun LazyItemScope.ReviewListItemB(items: List<Any>, index: Int) {
    val turn = items[index] as ReviewTurn
    TurnRow(turn)
}
