package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.dramerel.rankchallenge.RankStore
import kotlin.ranges.coerceIn

// Draws the rank bar: the current tier, the distance to the next tier, a progress bar
// and the points/win/loss line.
@Composable
private fun RankBar(store: RankStore, points: Int, wins: Int, losses: Int) {
    val next = store.nextTier
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .background(white80, RoundedCornerShape(12.dp))
            .padding(10.dp)
    ) {
        Row {
            Text("🏆 ${store.tier.name}", color = accentOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A null nextTier means the top tier is reached, so the distance text is replaced by a
            // fixed message.
            val progressText = if (next == null) "已到顶！三段大师 🎉"
            else "距 ${next.name} 还差 ${next.minPoints - points} 分"
            Text(progressText, color = secondaryText, fontSize = 11.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val p = store.progressToNext.toFloat()
            // The outer box is the track; the inner box fills a fraction of its width.
            Box(Modifier.weight(1f).height(6.dp).background(Color(0xFFEDE4D6), RoundedCornerShape(3.dp))) {
                // progressToNext is clamped to 0..1 because fillMaxWidth rejects fractions outside
                // that range; any overshoot just shows an empty or full bar.
                Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(6.dp).background(accentOrange, RoundedCornerShape(3.dp)))
            }
            Text("$points 分 · ${wins}胜 ${losses}负", color = secondaryText, fontSize = 10.sp)
        }
    }
}
