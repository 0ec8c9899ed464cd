/*
 * Renders a scrollable profile page with sound switches, learning results, interest growth
 * figures, star-based medals and an about block. Star counts and the streak come from
 * AppServices.progress, and today's best flow depth comes from AppServices.flowDepth. These are
 * collected as Compose state, so their rows recompose whenever those flows emit. The sound
 * switches keep a local state copy seeded from AppServices and write each change back through its
 * setter. The private Section, ToggleRow, InfoRow and Medal helpers give every block the same card
 * and row layout. A local flag swaps the whole page for InterestScreen.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.flowguard.FlowDepthTracker

@Composable
fun MeView(modifier: Modifier = Modifier, onAbout: () -> Unit = {}, onCheckUpdate: () -> Unit = {}) {
    val progress = AppServices.progress
    val stars by progress.stars.collectAsState()
    val streakDays by progress.streakDays.collectAsState()
    val todayBestSeconds by AppServices.flowDepth.todayBestSeconds.collectAsState()
    // Sums the stars across every entry of the map. An empty map gives 0, which leaves every medal
    // locked.
    val totalStars = stars.values.sum()

    // remember reads AppServices only on first composition, so a change made elsewhere is not
    // shown here until this composable is composed afresh.
    var voiceEnabled by remember { mutableStateOf(AppServices.voiceEnabled) }
    var bgmEnabled by remember { mutableStateOf(AppServices.bgmEnabled) }
    // Declared before the early return, so the same state slots exist on every composition
    // whichever branch is taken.
    var showInterest by remember { mutableStateOf(false) }
    // The interest detail screen replaces this page while it is open
    if (showInterest) { InterestScreen(onBack = { showInterest = false }, modifier = modifier); return }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(warmBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("我的", color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Section(title = "声音", subtitle = "小朋友不识字也能玩：打开语音讲解，题目、讲解和对局消息都会念出来。") {
            ToggleRow(label = "🔊 语音讲解（念题目和讲解）", checked = voiceEnabled) {
                // Local state is set first so the switch redraws at once, and then the choice is
                // passed on to AppServices.
                voiceEnabled = it; AppServices.setVoiceEnabled(it)
            }
            ToggleRow(label = "🎵 背景音乐", checked = bgmEnabled) {
                bgmEnabled = it; AppServices.setBgmEnabled(it)
            }
        }

        Section(title = "学习成果", subtitle = "心流深度：一次没被打断的连续下棋最长时间——数字越大，说明孩子越下进去了。") {
            InfoRow("累计星星", "$totalStars ⭐")
            InfoRow("连续学习", "$streakDays 天 🔥")
            InfoRow("今日心流深度", FlowDepthTracker.readable(todayBestSeconds))
        }

        Section(title = "兴趣成长", subtitle = "连续活跃天数、重玩关卡、对局趋势——孩子的兴趣看得见") {
            // Taken once per entry into composition. Opening InterestScreen removes this Column
            // from composition, so returning with Back takes a fresh snapshot.
            val snapshot = remember { AppServices.interest.snapshot() }
            InfoRow("连续活跃", "${snapshot.activeStreak} 天 🔥")
            InfoRow("重玩关卡", "${snapshot.replayCount} 个")
            InfoRow("累计对局", "${snapshot.totalGames} 盘")
            TextButton(onClick = { showInterest = true }) { Text("查看我的成长 ❤️") }
        }

        Section(title = "成就勋章", subtitle = null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Thresholds rise 1, 5, 12, 21 and are checked independently. With 7 stars, the
                // first two medals unlock and the last two stay locked.
                Medal("🦁", "初识棋盘", totalStars >= 1)
                Medal("🌀", "吃子新手", totalStars >= 5)
                Medal("🦊", "吃子高手", totalStars >= 12)
                Medal("🐉", "小棋圣", totalStars >= 21)
            }
        }

        Section(title = "关于", subtitle = "著作权人：示例软件工作室") {
            InfoRow("版本", "1.0.4（5）")
            InfoRow("AI 引擎", "KataGo 1.18 + analysis 复盘")
            TextButton(onClick = onAbout) { Text("用户协议与免责声明") }
            TextButton(onClick = onCheckUpdate, content = checkUpdateLabel)
        }
    }
}

@Composable
private fun Section(title: String, subtitle: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(white80, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = inkText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The inner Column spaces the caller's rows 8dp apart, closer than the 10dp between title,
        // content block and subtitle.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
        subtitle?.let { Text(it, color = secondaryText, fontSize = 11.sp) }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all leftover width, which pushes the Switch to the right
        // edge.
        Text(label, modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = accentOrange),
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row {
        Text(label, modifier = Modifier.weight(1f), color = inkText, fontSize = 14.sp)
        // The value has no weight, so it keeps its natural width at the right while the label
        // fills the rest.
        Text(value, color = secondaryText, fontSize = 14.sp)
    }
}

@Composable
private fun Medal(emoji: String, name: String, unlocked: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A locked medal shows a lock glyph instead of its emoji, and its name stays visible in
        // the secondary colour.
        Text(if (unlocked) emoji else "🔒", fontSize = 32.sp)
        Text(name, color = if (unlocked) inkText else secondaryText, fontSize = 10.sp)
    }
}
