package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a score label over its value. The bonus is appended after a slash only when it is
 * positive, so zero or negative bonuses leave just the value.
 */
@Composable private fun ScoreChip(label: String, value: Int, bonus: Int, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier
        .background(white80, RoundedCornerShape(12.dp))
        .padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = secondaryText, fontSize = 11.sp, maxLines = 1)
        Row(verticalAlignment = Alignment.Top) {
            Text(value.toString(), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Top alignment keeps the smaller 13sp bonus text level with the top of the 20sp
            // value.
            if (bonus > 0) { Text(" / $bonus", color = secondaryText, fontSize = 13.sp) }
        }
    }
}

@Composable private fun Banner(text: String, color: Color) {
    // A corner percent of 50 gives a pill shape at any height. The fill reuses the text colour at
    // 15% alpha so the two always match.
    Text(text, modifier = Modifier
        .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
        .padding(horizontal = 20.dp, vertical = 10.dp), color = color, fontWeight = FontWeight.Bold)
}
