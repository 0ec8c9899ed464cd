/*
 * Runs one puzzle-solving session on screen, backed by a PuzzleSessionViewModel whose flows are
 * collected as Compose state. Board taps go to model.tap, and the model's message, wrong-attempt
 * count, captures and explanation drive narration, sound effects, a board shake and a result card.
 * The screen calls flowDepth.begin when it enters composition and flowDepth.end when it leaves.
 * Board taps and the next-puzzle button call heartbeat in between. Narration is stopped when the
 * screen is disposed.
 */
package com.dramerel.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.puzzles.LadderMove
import com.dramerel.puzzles.PuzzleSessionViewModel
import com.dramerel.soundfx.SoundFx
import kotlin.math.sin

/** 做题页（PuzzleScreen）。  */
@Composable
fun PuzzleScreen(onClose: () -> Unit) {
    // Remembered with no keys, so one session model survives recomposition but is rebuilt if the
    // screen leaves composition and comes back.
    val model = remember { PuzzleSessionViewModel(AppServices.puzzlePool, AppServices.puzzleLadder, AppServices.scope) }
    val board by model.board.collectAsState()
    val message by model.message.collectAsState()
    val foundPoints by model.foundPoints.collectAsState()
    val wrongAttempts by model.wrongAttempts.collectAsState()
    val showHint by model.showHint.collectAsState()
    val showExplain by model.showExplain.collectAsState()
    val lastMove by model.lastMove.collectAsState()
    val flashCaptures by model.flashCaptures.collectAsState()
    val solvedCount by model.solvedCount.collectAsState()
    val lastLadderMove by model.lastLadderMove.collectAsState()
    val narrator = AppServices.narrator
    // Encouragement line: set on each wrong attempt and cleared when moving to the next puzzle.
    var cheerText by remember { mutableStateOf("") }
    // Shake progress. Each new wrong attempt snaps it to 0 and animates it up to the attempt count
    // over 400 ms, so later mistakes pass through more sine cycles in the same time.
    val shake = remember { Animatable(0f) }
    /** 报错震动 */
    LaunchedEffect(wrongAttempts) { if (wrongAttempts > 0) { shake.snapTo(0f); shake.animateTo(wrongAttempts.toFloat(), tween(400)) } }

    // Keyed on Unit, so begin and the first narration run once per entry. onDispose pairs them
    // with stop and end.
    DisposableEffect(Unit) { AppServices.flowDepth.begin(); narrator.speak(model.message.value); onDispose { narrator.stop(); AppServices.flowDepth.end() } }
    // Runs on first composition and again whenever the message text changes.
    LaunchedEffect(message) { narrator.speak(message) }
    // Acts only when showExplain turns true. Switching it back to false neither speaks nor plays a
    // sound.
    LaunchedEffect(showExplain) { if (showExplain) { narrator.speak(model.explain); AppServices.playSound(SoundFx.CORRECT) } }
    // Keyed on the count, so each increment plays the wrong sound and picks new cheer text. The
    // initial zero is skipped.
    LaunchedEffect(wrongAttempts) { if (wrongAttempts > 0) { AppServices.playSound(SoundFx.WRONG); cheerText = CheerCopy.wrongText() } }
    // Keyed on the list size, so a new capture list of the same size does not replay the sound.
    LaunchedEffect(flashCaptures.size) { if (flashCaptures.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE) }

    Column(Modifier.fillMaxSize().background(warmBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(model.tierTitle, color = boardGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (model.correctStreak >= 1) Text("  🔥连对 ×${model.correctStreak}", color = accentOrange, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text("已解 $solvedCount 题", color = secondaryText, fontSize = 13.sp)
            // Re-reads the message currently shown, on demand.
            OutlinedButton(onClick = { narrator.speak(message) }, modifier = Modifier.padding(start = 8.dp)) { Text("读题") }
            OutlinedButton(onClick = onClose, modifier = Modifier.padding(start = 8.dp)) { Text("关闭") }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // translationX = sin(v·4π)·6 px. Animating 0→2 gives four full swings of ±6 px and
            // ends at sin(8π)=0, so the board settles back in place.
            Box(Modifier.graphicsLayer { translationX = sin(shake.value * Math.PI * 4).toFloat() * 6f }, contentAlignment = Alignment.TopStart) {
                // Each tap is passed to the model first, then counted as activity through
                // heartbeat.
                BoardView(board, lastMove, foundPoints = foundPoints, visualHintPoint = model.visualHintPoint,
                    flashCaptures = flashCaptures, onTap = { model.tap(it); AppServices.flowDepth.heartbeat() })   // ← 任意落子算一次心跳
            }
            Column(Modifier.fillMaxWidth().background(white75, RoundedCornerShape(14.dp)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(message, color = inkText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                if (cheerText.isNotEmpty()) Text(cheerText, color = accentOrange, fontSize = 12.sp, textAlign = TextAlign.Center)
                // Toggles the hint by writing straight into the model's showHint state, which the
                // collected value above then reflects.
                OutlinedButton(onClick = { model.showHint.value = !showHint }) { Text("💡 看提示") }
                if (showHint) Text(model.hint, color = accentOrange, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            if (showExplain) {
                Column(Modifier.fillMaxWidth().shadow(2.dp, RoundedCornerShape(16.dp)).background(white92, RoundedCornerShape(16.dp)).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("✅ ${CheerCopy.correctText()}", color = boardGreen, fontWeight = FontWeight.Bold)
                    Text(model.explain, color = inkText, fontSize = 13.sp, textAlign = TextAlign.Center)
                    // Shown only after a ladder change. UP uses orange; every other move uses
                    // blue, drawn as a pill (50% corner radius) tinted with the same colour at 12%
                    // alpha.
                    lastLadderMove?.let {   // ladder 升/降档提示
                        Text(it.toast, color = if (it == LadderMove.UP) accentOrange else Color(0xFF3D7BE0), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.background((if (it == LadderMove.UP) accentOrange else Color(0xFF3D7BE0)).copy(.12f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp))
                    }
                    // Advances the session, records activity, and clears the previous puzzle's
                    // encouragement text.
                    PrimaryButton("下一题 →") { model.nextPuzzle(); AppServices.flowDepth.heartbeat(); cheerText = "" }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
