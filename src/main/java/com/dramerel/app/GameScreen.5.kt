package com.dramerel.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.playai.AiLevel

/**
 * The scrim's background is applied before the top padding, so the dim color also covers the 60dp
 * gap above the panel. verticalScroll comes last, so the whole panel scrolls inside the padded
 * area.
 */
@Composable
private fun SetupSheet(
    setup: GameSetup,
    onSetupChange: (GameSetup) -> Unit,
    onStart: () -> Unit,
) {
    // 全屏半透明蒙层 + 底部面板
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .padding(top = 60.dp)
            .clickable(enabled = false) {}
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The background is applied before the 20dp padding, so the rounded panel color fills the
        // padding too. Only the top corners are rounded, giving a sheet that rises from the
        // bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(warmBackground, androidx.compose.foundation.shape.RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        Text("新对局", color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // 棋盘路数
        Text("棋盘路数", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps a board size to its chip label. Selection compares against the Int,
            // so changing a label never changes which chip is selected.
            listOf(5 to "5路", 9 to "9路✓", 13 to "13路", 19 to "19路").forEach { (size, label) ->
                FilterChip(
                    selected = setup.boardSize == size,
                    onClick = { setBoardSize(onSetupChange, setup, size) },
                    label = { Text(label) },
                )
            }
        }

        // 我执黑/白
        Text("我执", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = setup.humanColor == GoPlayer.BLACK,
                onClick = { setHumanBlack(onSetupChange, setup) },
                label = { Text("黑(先手)") },
            )
            FilterChip(
                selected = setup.humanColor == GoPlayer.WHITE,
                onClick = { setHumanWhite(onSetupChange, setup) },
                label = { Text("白(后手+贴目3.75)") },
            )
        }

        // 吃子目标
        Text("吃子目标（先吃到就赢）", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // take(5) on 1..9 yields 1 through 5. The second row adds 6 through 9, so together the two
        // rows offer every target from 1 to 9 once.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..9).take(5).forEach { target ->
                FilterChip(
                    selected = setup.captureTarget == target,
                    onClick = { setCaptureTargetFirst(onSetupChange, setup, target) },
                    label = { Text("$target") },
                )
            }
        }
        // This row calls setCaptureTargetSecond while the row above calls setCaptureTargetFirst.
        // Keep the split ranges and callbacks paired if either row changes.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (6..9).forEach { target ->
                FilterChip(
                    selected = setup.captureTarget == target,
                    onClick = { setCaptureTargetSecond(onSetupChange, setup, target) },
                    label = { Text("$target") },
                )
            }
        }

        // 对手棋力
        Text("对手棋力", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip is shown per AiLevel entry, in declaration order. Adding an entry adds a
            // chip with no change here, and level.title is used as the visible label.
            AiLevel.entries.forEach { level ->
                FilterChip(
                    selected = setup.level == level,
                    onClick = { setAiLevel(onSetupChange, setup, level) },
                    label = { Text(level.title) },
                )
            }
        }

        // 对手意图
        Text("今天想怎么下？", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Intent chips sit in a single Row with no wrapping. Each added OpponentIntent entry
            // widens this row.
            OpponentIntent.entries.forEach { intent ->
                FilterChip(
                    selected = setup.intent == intent,
                    onClick = { setOpponentIntent(onSetupChange, setup, intent) },
                    label = { Text(intent.title) },
                )
            }
        }
        Text(
            "挑战更强会升半档，轻松一局会降半档；连赢连输时难度也会悄悄调整，让每一局都\"差一点就赢\"。",
            color = secondaryText,
            fontSize = 11.sp,
        )

        Text("选『棋灵小伙伴』可完全离线对战；选 KataGo 段位需要在本机运行网关服务。", color = secondaryText, fontSize = 11.sp)

        PrimaryButton("开始对局！", onClick = onStart)
        Spacer(Modifier.height(20.dp))
        } // end 底部面板内容 Column
    } // end 全屏蒙层 Column
}

/**
 * The background is drawn before clickable and padding. The 12dp by 8dp padding is therefore part
 * of the tappable, colored area.
 */
@Composable
private fun SetupChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) Color.White else inkText,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(if (selected) indigo else warmBackground)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun QuickStatRow(label: String, value: String, hint: String, progress: Float) {
    // The animated value feeds fillMaxWidth below, which takes a fraction of the track. For
    // example, 0.4 fills 40% of the width. A progress change animates from the previous value
    // instead of jumping.
    val animatedProgress by animateFloatAsState(targetValue = progress, label = "quickStatProgress")
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label and value texts both use a fixed 48dp width, so the hints line up across
            // stacked rows.
            Text(label, color = inkText, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
            Text(value, color = inkText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(48.dp))
            Text(hint, color = secondaryText, fontSize = 10.sp)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(warmBackground),
        ) {
            // The inner bar shares the 6dp height of the track, so only its width shows progress
            // against the warmBackground track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedProgress)
                    .height(6.dp)
                    .background(indigo),
            )
        }
    }
}

/**
 * Every per-point map and set is keyed by a Pair<Int, Int> board coordinate. A point missing from
 * a map has no entry, not a zero value.
 */
private data class EnhDerived(
    val activePointCenter: Pair<Int, Int>?,
    val moveNumberByPoint: Map<Pair<Int, Int>, Int>,
    val influenceValueByPoint: Map<Pair<Int, Int>, Int>,
    val highlighted: Set<Pair<Int, Int>>,
    val ownershipByPoint: Map<Pair<Int, Int>, Float>,
    val bestMoveByPoint: Map<Pair<Int, Int>, Int>,
    val underCrossPoints: Set<Pair<Int, Int>>,
    val lastMovedAtTime: Map<Pair<Int, Int>, Long>,
    val isInInitialFlash: Boolean,
    val gridSize: Int,
)

/**
 * Black and white values are kept as separate fields rather than a map keyed by GoPlayer. Each
 * side is therefore read by name.
 */
private data class GameDerived(
    val blackCaptures: Int,
    val whiteCaptures: Int,
    val currentBlackTerritory: Int,
    val currentWhiteTerritory: Int,
    val reviewInput: ReviewAgent.ReviewInput,
    val reviewSummary: String,
    val canRequestNarrative: Boolean,
    val narrativeUnavailableReason: String,
    val quickStats: QuickStats,
    val legalMoveCount: Int,
    val lastMoveTry: Point?,
    val lastMoveTryIsAi: Boolean,
)

private data class SetupMetrics(
    val showSetup: Boolean,
    val replayEnabled: Boolean,
    val replayProgress: Int,
    val boardPadding: Dp,
    val boardRatio: Float,
    val controlPanelWidth: Dp,
    val controlPanelMaxHeight: Dp,
    val controlPanelScrollable: Boolean,
)
