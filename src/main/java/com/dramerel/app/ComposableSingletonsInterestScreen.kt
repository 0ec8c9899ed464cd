package com.dramerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// This lambda captures no state.
internal val interestBackButtonLabel: @Composable RowScope.() -> Unit = {
    Text("← 返回", color = accentOrange, fontWeight = FontWeight.Bold)
}
