package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.flowguard.PendingNotice

// Composables that draw a notice card, a play-again button and a review button.
@Composable
private fun NoticeCard(notice: PendingNotice) {
    // Modifier order matters: the first padding is an outer margin left unpainted, the background
    // fills the card, and the last padding insets the content inside the tinted, rounded area.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .background(boardGreen.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Top alignment keeps this icon level with the title when the message wraps onto several
        // lines.
        Text("🍃", fontSize = 20.sp)
        Column {
            Text(notice.title, color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(notice.message, color = secondaryText, fontSize = 11.sp)
        }
    }
}

@Composable
private fun PlayAgain(label: String = "再来一局！", onClick: () -> Unit) {
    // Same margin and 48.dp height as ReviewButton, so stacked buttons line up.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(48.dp)
    ) {
        Text(label)
    }
}

@Composable
private fun ReviewButton(onClick: () -> Unit) {
    // Only the container color is overridden; the content color and other colors stay at Material
    // 3 defaults.
    Button(
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
    ) {
        Text("AI回顾错题")
    }
}
