/*
 * Holds fixed item bodies for a lazy home list: a bold 22sp title with 16dp horizontal and 8dp
 * vertical padding, a message row, and a gap. Each is a top-level value, so every list that adds
 * one reuses the same lambda instance.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// These lambdas capture no state.
internal val homeTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "昊昊大师",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = inkText,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The 24dp padding on all sides and the secondaryText color set this row apart from the bolder
 * title.
 */
internal val homeErrorItem: @Composable LazyItemScope.() -> Unit = {
    Text("课程加载失败，请检查课程资源", modifier = Modifier.padding(24.dp), color = secondaryText)
}

/**
 * An empty 8dp-high item used to separate neighbouring rows.
 */
internal val homeSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
