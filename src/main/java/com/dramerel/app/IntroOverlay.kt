/*
 * Shows a full-screen welcome overlay for the first game and hands the user's choice back through
 * the onStart and onSkip callbacks. It reads the intro lines from FirstGamePlan, speaks them aloud
 * once on entry, and shows each line under its own heading in a card. The overlay keeps no state
 * of its own, so the caller must remove it when either callback fires.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.onboarding.FirstGamePlan

/**
 * 新玩法介绍 —— 点"开始第一盘棋"进入第一盘，也可以跳过介绍。
 */
@Composable
fun IntroOverlay(
    onStart: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier
) {
    val lines = FirstGamePlan.introLines
    // 进入时用 TTS 朗读全部介绍词
    LaunchedEffect(Unit) { AppServices.narrator.speak(lines.joinToString("")) }
    // pointerInput comes before padding, so the padded margin also takes taps.
    Box(
        modifier
            .fillMaxSize()
            .background(warmBackground)
            // Takes the taps on its own area, so none reach the tabs beneath.
            .pointerInput(Unit) {}
            .padding(horizontal = 28.dp, vertical = 40.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The column fills the box, so centring comes from its own arrangement rather than the
        // box's TopStart alignment.
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // 两枚棋子插画
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                Box(Modifier.size(76.dp).background(inkText, CircleShape))
                // A 6dp inset gives a 64dp ink disc (76 − 2×6) inside a white ring, drawn as the
                // second piece. spacedBy(0.dp) makes the two pieces touch.
                Box(
                    Modifier.size(76.dp).background(white92, CircleShape)
                        .padding(6.dp).background(inkText, CircleShape)
                )
            }
            Spacer(Modifier.height(24.dp))
            Text("昊昊大师", color = inkText, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("第一盘围棋，从这里开始", color = secondaryText, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))

            // 三个介绍步骤
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = white80),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                // The column stacks the three steps with 16dp between them, aligned to the start
                // edge.
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    IntroStep("🏯", "认识棋盘", lines[0])
                    IntroStep("⚫", "吃子就赢", lines[1])
                    IntroStep("🧸", "棋灵帮忙", lines[2])
                }
            }

            Spacer(Modifier.height(32.dp))
            PrimaryButton(
                text = "开始第一盘棋！",
                onClick = onStart
            )
            Spacer(Modifier.height(8.dp))
            // Skipping only calls onSkip, and the caller decides what happens next.
            TextButton(onClick = onSkip) { Text("跳过介绍", color = secondaryText) }
        }
    }
}

/**
 * Renders one step: the emoji and title on a bold line, joined by two spaces, with the text 2dp
 * below.
 */
@Composable
private fun IntroStep(emoji: String, title: String, line: String) {
    Column {
        Text(emoji + "  " + title, color = inkText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(line, color = secondaryText, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp), textAlign = TextAlign.Start)
    }
}
