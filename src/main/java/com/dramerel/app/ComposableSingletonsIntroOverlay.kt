package com.dramerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// This lambda captures no state.
internal val skipIntroLabel: @Composable RowScope.() -> Unit = { Text("跳过引导", color = secondaryText, fontSize = 13.sp) }
