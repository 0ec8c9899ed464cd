/*
 * Two row labels that share one style: bold text in accentOrange.
 */
package com.dramerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// These lambdas capture no state.
internal val interestChartLink: @Composable RowScope.() -> Unit = {
    Text("查看兴趣仪表盘 →", color = accentOrange, fontWeight = FontWeight.Bold)
}

/**
 * Matches interestChartLink's styling, so both actions read as links.
 */
internal val checkUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("检查更新", color = accentOrange, fontWeight = FontWeight.Bold)
}
