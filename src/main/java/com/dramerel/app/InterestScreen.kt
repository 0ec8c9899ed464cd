/*
 * Shows a scrollable dashboard of a child's interest in chess, built from two sources. A live star
 * map is collected from the progress service, and an interest snapshot is read once when the
 * screen enters composition. The top three cards show streak, game count and win rate. Below them
 * sit boxed sections for this week's totals, a seven-day bar chart and the most replayed lessons.
 * InterestScreen pulls the data and hands plain values to the private StatCard, Section, InfoRow
 * and TrendBars helpers, which only lay them out.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.interestdashboard.InterestSnapshot
import kotlin.math.roundToInt

@Composable
fun InterestScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState makes the screen recompose whenever the star map changes, so totalStars below
    // stays current without reopening the screen.
    val stars by AppServices.progress.stars.collectAsState()
    // remember has no keys, so the snapshot is taken once per entry into composition and does not
    // refresh while the screen is shown, unlike the stars.
    val snapshot = remember { AppServices.interest.snapshot() }

    // Adds the star values of every entry in the map; an empty map gives 0.
    val totalStars = stars.values.sum()
    // 按课程 id 查找课名，找不到时回退为 id 本身
    val lessonTitle = remember {
        { id: String ->
            AppServices.curriculumLevels.asSequence()
                .flatMap { it.lessons.asSequence() }
                .firstOrNull { it.id == id }
                ?.title ?: id
        }
    }

    // Background comes before verticalScroll, so it fills the viewport and stays still, while the
    // 16dp padding sits inside the scrolling content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 返回") }
            Text("兴趣成长", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = inkText, modifier = Modifier.padding(start = 8.dp))
        }
        Text(
            "孩子不是在完成任务，而是在做自己喜欢的事。这里记录每一个「想再来一次」的瞬间。",
            fontSize = 12.sp,
            color = secondaryText
        )

        // === 核心统计：连续活跃、对局、胜率 ===
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card gets weight 1f, so the three cards split the row width equally.
            StatCard(emoji = "🔥", value = snapshot.activeStreak.toString(), label = "连续活跃天数", modifier = Modifier.weight(1f))
            StatCard(emoji = "🎮", value = snapshot.totalGames.toString(), label = "累计对局", modifier = Modifier.weight(1f))
            // Treats winRate as a fraction: 0.666 becomes 66.6 and rounds to 67%.
            StatCard(emoji = "🏆", value = "${(snapshot.winRate * 100).roundToInt()}%", label = "对局胜率", modifier = Modifier.weight(1f))
        }

        // === 本周节奏 ===
        Section("本周节奏", "近 7 天孩子在棋上的投入") {
            InfoRow("本周对局", "${snapshot.weekGames} 盘")
            InfoRow("本周闯关", "${snapshot.weekLessons} 关")
            InfoRow("累计星星", "$totalStars ⭐")
        }

        // === 近 7 天每日对局数 ===
        Section("近 7 天对局", "每一天下的盘数——哪天「下进去了」，一眼可见") {
            TrendBars(snapshot)
        }

        // === 重玩过的关卡（兴趣信号）===
        Section(
            "重玩关卡",
            if (snapshot.replayCount > 0) "孩子愿意反复玩的课，就是兴趣最强的信号"
            else "把同一课再玩一遍，就会出现在这里"
        ) {
            // The section's subtitle switches on replayCount > 0, so an empty list shows a hint
            // instead of praise.
            InfoRow("重玩关卡", "${snapshot.replayCount} 个")
            if (snapshot.replayLeaders.isNotEmpty()) {
                // Shows at most five entries, in the order the snapshot gives them; each entry
                // splits into a lesson id and a play count.
                snapshot.replayLeaders.take(5).forEach { (lessonId, n) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // lessonTitle scans every lesson of every level for each row; an unknown
                        // id is shown as the raw id.
                        Text(
                            lessonTitle(lessonId),
                            modifier = Modifier.weight(1f),
                            fontSize = 14.sp,
                            color = inkText
                        )
                        Text("玩了 $n 遍", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = accentOrange)
                    }
                }
            }
        }

        Text(
            "兴趣不是天生的，是被一次次「还想再玩」养大的。",
            fontSize = 11.sp,
            color = secondaryText
        )
    }
}

@Composable
private fun StatCard(emoji: String, value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier, which carries the row weight, comes first; background before padding
    // lets the rounded card cover the padding too.
    Column(
        modifier = modifier
            .background(white80, RoundedCornerShape(14.dp))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(emoji, fontSize = 22.sp)
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = inkText)
        Text(label, fontSize = 11.sp, color = secondaryText)
    }
}

/**
 * Renders a rounded card with the title on top, the content in an inner column spaced 8dp, and the
 * subtitle below the content; a null subtitle is simply left out.
 */
@Composable
private fun Section(title: String, subtitle: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(white80, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = inkText)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
        if (subtitle != null) Text(subtitle, fontSize = 11.sp, color = secondaryText)
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // The label takes all spare width through weight, which pushes the value to the right edge.
    Row {
        Text(label, fontSize = 14.sp, color = inkText, modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, color = secondaryText)
    }
}

@Composable
private fun TrendBars(snapshot: InterestSnapshot) {
    // Largest daily game count, used to scale the bars; an empty trend gives 0.
    val maxGames = snapshot.dailyTrend.maxOfOrNull { it.games } ?: 0
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        snapshot.dailyTrend.forEach { day ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Drops the first five characters of the date string, so each date must be at
                // least five characters long or substring throws.
                Text(day.date.substring(5), modifier = Modifier.width(42.dp), fontSize = 11.sp, color = secondaryText)
                // The track fills the width left between the 42dp date column and the 28dp count
                // column; its 7dp corners on a 14dp height give round ends.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .background(white75, RoundedCornerShape(7.dp))
                ) {
                    // Days with zero games show only the empty track.
                    if (day.games > 0) {
                        // Bar width is games / maxGames × 100 dp, with a minimum of 12dp. If
                        // maxGames is 8, a day with 2 games gets 25dp and the busiest day gets
                        // 100dp. If maxGames is 20, a single game would be 5dp and is raised to
                        // 12dp.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(
                                    if (maxGames > 0) (day.games.toFloat() / maxGames * 100).dp.coerceAtLeast(12.dp)
                                    else 0.dp
                                )
                                .padding(0.dp)
                                .background(accentOrange, RoundedCornerShape(7.dp))
                        )
                    }
                }
                // The fixed 28dp width keeps every count in one column, so the tracks line up from
                // row to row.
                Text("${day.games}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = inkText, modifier = Modifier.width(28.dp).padding(start = 6.dp))
            }
        }
    }
}
