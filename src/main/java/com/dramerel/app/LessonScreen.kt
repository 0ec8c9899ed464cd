/*
 * Runs one lesson session. It restores a saved checkpoint, builds a LessonSessionViewModel from it
 * and turns the view model's state flows into Compose state. Keyed effects react to those values
 * by narrating, playing sounds, shaking the board, saving checkpoints and recording completion.
 * The layout shows a header with progress, mistakes and a replay button, then either the finish
 * card or the story, board, hint panel and explanation. Board taps go to the view model and also
 * send a flow-depth heartbeat, and the explanation's next button advances the step.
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
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.curriculum.Lesson
import com.dramerel.curriculum.LessonSessionViewModel
import com.dramerel.sharecard.ShareCardData
import com.dramerel.soundfx.SoundFx
import kotlin.math.PI
import kotlin.math.sin

/**
 * 闯关：棋盘 + 提示 + 旁白。
 * 进入闯关即旁白说题。
 */
@Composable
fun LessonScreen(lesson: Lesson, onDone: () -> Unit) {
    // 断点续闯：恢复点与错误次数一并取回
    val resume = remember(lesson.id) { AppServices.progress.checkpoint(lesson.id) }
    // Remembered per lesson id, so the checkpoint's step and mistake count are read only when the
    // session is created, and switching lessons builds a fresh session. Without a checkpoint the
    // session starts at step 0 with 0 mistakes.
    val vm = remember(lesson.id) {
        LessonSessionViewModel(
            lesson, AppServices.scope,
            resume?.stepIndex ?: 0,
            resume?.wrongAttempts ?: 0,
        )
    }
    // Each collected value recomposes the screen when its flow emits, and the effects below are
    // keyed on several of these values.
    val board by vm.board.collectAsState()
    val message by vm.message.collectAsState()
    val found by vm.foundPoints.collectAsState()
    val wrong by vm.wrongAttempts.collectAsState()
    val finished by vm.finished.collectAsState()
    val showHint by vm.showHint.collectAsState()
    val showExplain by vm.showExplain.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val flashCaptures by vm.flashCaptures.collectAsState()
    val stepIndex by vm.stepIndex.collectAsState()
    val narrator = AppServices.narrator
    // 答错时的鼓励文案
    var cheer by remember { mutableStateOf("") }
    // 分享卡：非空时弹出分享对话框
    var celebration by remember { mutableStateOf<ShareCardData?>(null) }

    // 答错时棋盘轻微抖动
    val shake = remember { Animatable(0f) }
    // Relaunches each time the mistake count changes. It snaps back to 0 and then tweens to the
    // new count over 400 ms, which drives the sine offset on the board's Box.
    LaunchedEffect(wrong) {
        if (wrong > 0) {
            shake.snapTo(0f)
            shake.animateTo(wrong.toFloat(), animationSpec = tween(400))
        }
    }

    // Keyed on the lesson id, so the flow-depth session start and the spoken introduction happen
    // once per lesson, not on every recomposition. The NarratorDisposable returned here is the
    // effect's disposal result and runs when the lesson changes or the screen leaves composition.
    DisposableEffect(lesson.id) {
        // 心流深度：打开课程即开始
        AppServices.flowDepth.begin()
        narrator.speak("今天我们学《${lesson.title}》。${lesson.story}")
        NarratorDisposable(narrator)
    }
    // 题目实时念出；答对/答错配音效
    LaunchedEffect(message) { narrator.speak(message) }
    // Fires only when showExplain changes, so the explanation is read and the correct sound plays
    // once per solved step, not on every recomposition.
    LaunchedEffect(showExplain) {
        if (showExplain) {
            narrator.speak(vm.explain)
            AppServices.playSound(SoundFx.CORRECT)
        }
    }
    // This is a separate effect on the same key as the shake. A new encouragement line is picked
    // for each new mistake and stays on screen until the next-step button clears it.
    LaunchedEffect(wrong) {
        if (wrong > 0) {
            AppServices.playSound(SoundFx.WRONG)
            cheer = CheerKitBridge.wrongText()
        }
    }
    // 吃子后播放音效
    LaunchedEffect(flashCaptures.size) {
        // Keyed on the set's size, so the sound replays only when the number of flashed captures
        // changes. A drop to empty is silent.
        if (flashCaptures.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE)
    }
    // The mistake count is copied at the moment of finishing and used as the recorded score. A
    // share card comes back only when onLessonCompleted returns one, using the total stars and the
    // active streak from the interest snapshot.
    LaunchedEffect(finished) {
        if (finished) {
            val errors = wrong
            narrator.speak("闯关成功！你学会了${lesson.title}。")
            AppServices.playSound(SoundFx.WIN)
            // 进度：记录成绩并标记今日已学
            AppServices.progress.record(lesson.id, errors)
            AppServices.progress.markStudiedToday()
            // 通关计入兴趣仪表盘
            AppServices.interest.recordLessonCompleted(lesson.id)
            // 阶段通关时生成分享卡
            val snap = AppServices.interest.snapshot()
            val card = AppServices.shareCard.onLessonCompleted(
                lesson.title,
                AppServices.progress.getTotalStars(),
                snap.activeStreak,
            )
            if (card != null) celebration = card
        }
    }
    // The dialog stays up while a card is held, and its dismiss callback clears the card so it is
    // not shown again.
    celebration?.let { card ->
        ShareCardDialog(card) { celebration = null }
    }

    // 未通关时每一步存盘，供断点续闯
    LaunchedEffect(stepIndex, wrong, finished) {
        // Saves again whenever the step, the mistake count or the finished flag changes. Once the
        // lesson is finished, nothing more is saved.
        if (!finished) AppServices.progress.saveCheckpoint(lesson.id, stepIndex, wrong)
    }

    Column(Modifier.fillMaxSize().background(warmBackground)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes up the spare width, which pushes the mistake counter and the replay
            // button to the right edge.
            Text(vm.progressText, Modifier.weight(1f), color = secondaryText, fontSize = 13.sp)
            Text("错 $wrong", color = secondaryText, fontSize = 13.sp)
            // Reads the current prompt aloud again on demand, using the same text the message
            // effect speaks.
            OutlinedButton(onClick = { narrator.speak(message) }, modifier = Modifier.padding(start = 8.dp)) {
                Text("🔊")
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (finished) {
                // Pressing the finish button records the lesson and marks today before leaving
                // through onDone; the completion was already counted by the finished effect.
                FinishCard(vm.earnedStars, lesson.title) {
                    AppServices.playSound(SoundFx.STAR)
                    AppServices.progress.record(lesson.id, wrong)
                    AppServices.progress.markStudiedToday()
                    onDone()
                }
            } else {
                Row(
                    Modifier.fillMaxWidth()
                        .background(white75, RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("🦁", fontSize = 30.sp)
                    Text(lesson.story, color = secondaryText, fontSize = 13.sp, maxLines = 3, modifier = Modifier.weight(1f))
                }
                // The offset is sin(shake × 4π) × 6, with a 6-unit amplitude. Animating 0→1 gives
                // two full swings and 0→2 gives four. Since the tween ends on a whole number, the
                // sine ends at 0 and the board comes back to its resting place.
                Box(
                    Modifier.graphicsLayer {
                        // 轻微左右晃动
                        translationX = sin(shake.value * PI * 4).toFloat() * 6f
                    }
                ) {
                    // Each tap is passed to the view model first, then counted as activity for
                    // flow depth.
                    BoardView(
                        board = board, lastMove = lastMove, foundPoints = found, visualHintPoint = vm.visualHintPoint,
                        flashCaptures = flashCaptures,
                        onTap = { vm.tap(it); AppServices.flowDepth.heartbeat() },
                    )
                }
                if (showExplain) {
                    // The button label changes only on the final step. For example, with 5 steps,
                    // stepIndex 4 shows the last-step label and indices 0 to 3 show the next
                    // label.
                    val isLast = stepIndex == lesson.steps.size - 1
                    PrimaryButton(if (isLast) "闯完最后一关 ⭐" else "下一关 →", onClick = {
                        vm.nextStep(); AppServices.flowDepth.heartbeat(); cheer = ""
                    })
                }
                Column(
                    Modifier.fillMaxWidth().background(white75, RoundedCornerShape(14.dp)).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(message, color = inkText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    if (cheer.isNotEmpty()) {
                        Text(cheer, color = accentOrange, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                    // The button writes the view model's showHint flow directly, so the hint text
                    // below appears through the collected state, not through local state.
                    OutlinedButton(onClick = { vm.showHint.value = !showHint }) {
                        Text("提示")
                    }
                    if (showHint) {
                        Text(vm.hint, color = accentOrange, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                if (showExplain) {
                    Column(
                        Modifier.fillMaxWidth().shadow(2.dp, RoundedCornerShape(16.dp))
                            .background(white92, RoundedCornerShape(16.dp)).padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("✅ ${CheerKitBridge.correctText()}", color = boardGreen, fontWeight = FontWeight.Bold)
                        Text(vm.explain, color = inkText, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Renders the completion card with three star slots. Slot indices below the star count are filled,
 * so 2 stars gives ★★☆, a count of 3 or more fills all three, and 0 or less leaves all three
 * empty. The button hands control back to the caller's onDone.
 */
@Composable
private fun FinishCard(stars: Int, title: String, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(20.dp))
            .background(Color(0xD9FFFFFF), RoundedCornerShape(20.dp)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("🎉", fontSize = 56.sp)
        Text("闯关成功！", color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text((0 until 3).joinToString("") { if (it < stars) "★" else "☆" }, color = Color(0xFFF5B301), fontSize = 34.sp)
        Text("你学会了『$title』！", color = secondaryText, fontWeight = FontWeight.Bold)
        Text("小提示：错 0~2 次得 3 星，错 3~5 次得 2 星", color = secondaryText, fontSize = 12.sp)
        PrimaryButton("收下星星 ⭐", modifier = Modifier.padding(horizontal = 30.dp), onClick = onDone)
    }
}
