/*
 * Hosts the whole game screen: it creates a GameViewModel, collects its board, phase, last move,
 * capture flash and status flows along with the rank counters, and draws the board, score chips,
 * coach hints and end-of-game panel. Screen-local state lives in remembered MutableState holders.
 * The composable reads them through delegated vars, while plain helpers such as startMatch,
 * startShieldGame and giveAutoHint are handed the holders themselves and write through small
 * getter/setter functions. A game starts either through startShieldGame, a fixed first-game round
 * used when onboarding asks for it, or through startMatch from the setup sheet and the play-again
 * buttons. Effects keyed on the collected values play sounds, narrate status, keep the flow
 * heartbeat alive, push idle hints during the shield round and, once per finished game, record the
 * result and collect pending notices.
 */
package com.dramerel.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.coachkit.CoachPhrases
import com.dramerel.coachkit.CoachTip
import com.dramerel.coachkit.CoachTips
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.flowguard.PendingNotice
import com.dramerel.gameplay.GameMode
import com.dramerel.gameplay.GamePhase
import com.dramerel.gameplay.GameViewModel
import com.dramerel.narrator.Narrator
import com.dramerel.onboarding.FirstGamePlan
import com.dramerel.playai.AiLevel
import com.dramerel.rankchallenge.RankStore
import com.dramerel.sharecard.ShareCardData
import com.dramerel.soundfx.SoundFx
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GameScreen(modifier: Modifier = Modifier) {
    // The view model is remembered, so it survives recompositions but is created anew each time
    // the screen enters composition. It is built with the flow-tuned engine registry and the
    // app-wide coroutine scope.
    val vm = remember { GameViewModel(engineRegistry = AppServices.flowTunedRegistry(), scope = AppServices.scope) }
    // Every collectAsState below recomposes the screen when its flow emits. The values are
    // snapshots read during composition, not live references.
    val board by vm.board.collectAsState()
    val phase by vm.phase.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val status by vm.message.collectAsState()
    // Unlike the view-model flows, rank comes from AppServices and outlives this screen, so
    // points, wins and losses carry over between games.
    val rank = AppServices.rank
    val points by rank.points.collectAsState()
    val wins by rank.wins.collectAsState()
    val losses by rank.losses.collectAsState()

    // 新用户首局可进入保护赛（先提子即赢）。
    val shieldWanted = remember { AppServices.onboarding.shieldWanted(AppServices.interest.snapshot().totalWins) }
    // Several states are kept both as a MutableState holder and as a delegated var. The var is for
    // reads and writes inside the composable. The holder is what gets passed to the non-composable
    // helpers, so their writes land in the same state and trigger recomposition.
    val shieldRoundState = remember { mutableStateOf(false) }
    var shieldRound by shieldRoundState
    // Counts automatic idle hints in the current shield round. startShieldGame resets it to 0 and
    // giveAutoHint increments it.
    val autoHintCount = remember { mutableStateOf(0) }
    var idleHints by autoHintCount
    // When no shield round is wanted, the setup sheet is open from the first frame, so the player
    // must configure and start a match before playing.
    var pendingSetup by remember { mutableStateOf(!shieldWanted) }

    // 复盘页：在本界面内切换，不走导航。
    var showReview by remember { mutableStateOf(false) }

    // 对局设置弹窗收集的选项。
    val setupState = remember { mutableStateOf(GameSetup()) }
    var setup by setupState

    // 结算后要展示的通知卡。
    val noticesState = remember { mutableStateOf(listOf<PendingNotice>()) }
    var notices by noticesState
    // coachHint is the point marked on the board, coachText is the hint line under the status, and
    // coachThinking drives the hint button's busy state.
    val coachHint = remember { mutableStateOf<GoPoint?>(null) }
    var hintPoint by coachHint
    val coachText = remember { mutableStateOf("") }
    var hintMsg by coachText
    val coachThinking = remember { mutableStateOf(false) }
    var busyHint by coachThinking

    // 落子点评卡，可一键关闭。
    val coachTipState = remember { mutableStateOf<CoachTip?>(null) }
    var coachTip by coachTipState

    // 上一次阶段：胜负产生时只触发一次结算。
    val phaseState = remember { mutableStateOf<GamePhase>(GamePhase.Playing) }
    // Starts as Playing, so the first terminal phase the view model reports counts as a change and
    // triggers settlement once.
    var lastPhase by phaseState

    // 分享卡弹窗
    var shareData by remember { mutableStateOf<ShareCardData?>(null) }
    // The dialog stays composed as long as shareData is non-null. It only becomes non-null after a
    // won game, and dismissing clears it.
    shareData?.let { data ->
        ShareCardDialog(data, onDismiss = { shareData = null })
    }

    val narrator = AppServices.narrator

    // Keyed on Unit, so the effect runs once on entering composition. The DisposableEffectResult
    // built by GameScreenDisposeEffect is what runs when the screen leaves.
    DisposableEffect(Unit) { GameScreenDisposeEffect() }

    // 心流心跳：有落子时维持心流。
    val moveCount = board.moveHistory.size
    // Re-runs whenever the history length changes, including when an undo shortens it. A restart
    // to an empty history sends no heartbeat.
    LaunchedEffect(moveCount) {
        if (moveCount > 0) {
            AppServices.flowDepth.heartbeat()
        }
    }

    // 旁白：消息变化时朗读；「想棋」类提示不念，保护赛尚未落子时也不念。
    LaunchedEffect(status) {
        // Skips any status containing 想棋, the thinking message. While a shield round has no moves
        // yet, status changes are not spoken, so startShieldGame's opening line is not followed by
        // a second announcement.
        if (!status.contains("想棋") && !(shieldRound && moveCount == 0)) narrator.speak(status)
    }

    // 提子时播放提子音效。
    LaunchedEffect(flash.size) {
        // Keyed on the size, not the list, so the sound plays only when the number of flashed
        // captures changes. For example, a capture of one stone right after another capture of one
        // stone leaves the key at 1 and stays silent.
        if (flash.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE)
    }

    // 终局结算：只在 phase 由进行中转到终局的那一刻触发一次（lastPhase 去重）。
    LaunchedEffect(phase) {
        // Settlement runs only when the phase differs from the remembered lastPhase and is neither
        // Playing nor Thinking. Playing → Thinking → HumanWon settles once at HumanWon; a
        // recomposition that still sees HumanWon finds prev == now and does nothing.
        val now = phase
        val prev = lastPhase
        lastPhase = now
        if (now != prev && now != GamePhase.Playing && now != GamePhase.Thinking) {
            // 终局：记录战绩与自适应难度
            if (now is GamePhase.HumanWon) {
                // On a win, rank, adaptive difficulty and interest tracking are recorded first.
                // The snapshot taken afterwards therefore already includes this win in totalWins
                // before it reaches the share card.
                rank.record(true, vm.level)
                AppServices.difficultyDirector.record(win = true)
                AppServices.interest.recordGameEnded(win = true)
                // 生成分享卡
                val snap = AppServices.interest.snapshot()
                val card = AppServices.shareCard.onGameEnded(win = true, totalWinsAfter = snap.totalWins)
                // The share card service may return null, in which case no dialog appears.
                if (card != null) shareData = card
                AppServices.playSound(SoundFx.WIN)
                // 胜利：播报胜局句与喝彩
                narrator.speak(now.text + " " + CheerCopy.winText())
            } else if (now is GamePhase.AiWon) {
                rank.record(false, vm.level)
                AppServices.difficultyDirector.record(win = false)
                AppServices.interest.recordGameEnded(win = false)
                // A loss also reports to the share card service so its state follows the game
                // count, but any returned card is ignored.
                AppServices.shareCard.onGameEnded(win = false, totalWinsAfter = AppServices.interest.snapshot().totalWins)
                // 落败：保护赛输了只鼓励重来；其他局用安慰句。
                val line = if (shieldRound) "差一点点！再试一次，你一定能吃到白棋！"
                           else now.text + " " + CheerCopy.loseText()
                narrator.speak(line)
            }
            // This order is kept for every settled game, win or loss: enter settlement, close the
            // flow and rest timers, then take the gate's pending notices into the state shown
            // under the banner.
            AppServices.gate.enterSettlement()
            // 结束心流与休息提醒计时，取出待展示的通知。
            AppServices.flowDepth.end()
            AppServices.restReminder.settle()
            notices = AppServices.gate.takePending()
        }
    }

    // 首次进入、需要保护赛且尚未落子时，自动开保护赛。
    LaunchedEffect(Unit) {
        // Auto-starts only on a fresh board in the Playing phase, so entering with a game already
        // under way does not reset it.
        if (shieldWanted && phase == GamePhase.Playing && board.moveHistory.isEmpty()) {
            startShieldGame(vm, narrator, shieldRoundState, autoHintCount,
                setupState, coachHint, coachText, coachTipState, noticesState, phaseState)
        }
    }

    // 保护赛中人类久未落子时自动点拨，最多 3 次。
    LaunchedEffect(moveCount, phase, shieldRound) {
        // Keyed on move count, phase and shieldRound, so any move, phase change or end of the
        // shield round cancels a pending delay and starts the check again.
        if (!shieldRound) return@LaunchedEffect
        if (phase != GamePhase.Playing || !vm.isHumanTurn) return@LaunchedEffect
        // Caps automatic hints at three per shield round; idleHints is reset only through the
        // autoHintCount state passed to startShieldGame and giveAutoHint.
        if (idleHints >= FirstGamePlan.MAX_AUTO_HINTS) return@LaunchedEffect
        // Captures the history length before sleeping so the code can tell, after waking, whether
        // a move slipped in.
        val curMoves = board.moveHistory.size
        // 开局等 9 秒，之后等 6 秒。
        val wait = if (moveCount == 0) FirstGamePlan.FIRST_HAND_IDLE_MS else FirstGamePlan.NEXT_HAND_IDLE_MS
        // The first idle wait is used before any move and the shorter one afterwards. Both come
        // from FirstGamePlan.
        delay(wait)
        // 延迟醒来再核对：若 shieldRound 已变 / 落子数已变 / 已不是人类回合，绝不误弹。
        if (!shieldRound) return@LaunchedEffect
        // The delegated reads after delay see the current state values, not the ones from when the
        // effect started.
        if (board.moveHistory.size != curMoves) return@LaunchedEffect
        if (phase == GamePhase.Playing && vm.isHumanTurn) {
            // giveAutoHint checks the cap again after the suggestion arrives, because hints
            // already in flight can push the count up while this effect waits.
            giveAutoHint(vm, narrator, autoHintCount, coachHint, coachText)
        }
    }

    // 复盘页：打开时整屏替换对局界面。
    if (showReview) {
        // Returning early replaces the whole game layout with the review screen. The SGF export is
        // taken from the current view model on each recomposition while review is open.
        ReviewScreen(
            boardSize = vm.boardSize,
            doc = vm.exportSGF(),
            onExit = { showReview = false },
        )
        return
    }

    Box(
        modifier.fillMaxSize().background(warmBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 顶栏：标题 + 打开对局设置。
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("对弈吧", color = inkText, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Opening the sheet does not pause or reset the current game; only its start
                // button does that.
                OutlinedButton(onClick = { pendingSetup = true }) { Text("⚙") }
            }

            // 段位条：积分与胜负。
            RankBar(store = rank, points = points, wins = wins, losses = losses)

            // 保护赛时提示获胜条件。
            if (shieldRound) {
                Text(
                    "✨ 新手第一局 · 先吃掉 1 颗棋就赢",
                    color = boardGreen,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // 比分：双方提子数与目标。
            Row(
                modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both chips show the same capture target as their bonus, so each reads as
                // captures made out of the target. The opponent's label is the AI level's title.
                ScoreChip("你", vm.humanCaptures, modifier = Modifier.weight(1f), bonus = vm.captureTarget, accent = accentOrange)
                ScoreChip(vm.level.title, vm.aiCaptures, modifier = Modifier.weight(1f), bonus = vm.captureTarget, accent = boardGreen)
            }

            // 落子点评卡，可一键关闭。
            coachTip?.let { tip ->
                Row(
                    Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                        .background(Color(0x143D7BE0), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(tip.emoji, fontSize = 26.sp)
                    Text(tip.text, color = inkText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Closing the tip only clears the state. A new tip appears when startMatch
                    // sets the opening tip.
                    Text("✕", color = secondaryText, modifier = Modifier.clickable { coachTip = null })
                }
            }

            // 棋盘 + 对方思考中的遮罩
            Box {
                // Taps go straight to the view model, which decides whether the move is legal and
                // whose turn it is. The hint point is drawn as a marker only.
                BoardView(
                    board = board, lastMove = lastMove,
                    hintPoint = hintPoint,                        // 只画提示标记，不自动落子
                    flashCaptures = flash,
                    onTap = { p -> vm.tap(p) },
                )
                // The overlay sits on top of the board only in the Thinking phase and disappears
                // as soon as the phase moves on.
                if (phase == GamePhase.Thinking) {
                    Column(
                        Modifier.align(Alignment.Center).background(Color(0xCCFFFFFF), RoundedCornerShape(10.dp)).padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = accentOrange)
                        Text("对方想棋中…", color = inkText, fontSize = 12.sp)
                    }
                }
            }

            // 状态文字
            Text(
                status, color = inkText, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            // The hint line is hidden while empty. The manual hint button and both start helpers
            // clear it.
            if (hintMsg.isNotEmpty()) {
                Text(
                    hintMsg,
                    color = Color(0xFF3D7BE0),
                    fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // 操作：悔棋、停一手、支招。
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { vm.undo() }) { Text("悔棋") }
                OutlinedButton(onClick = { vm.humanPass() }) { Text("停一手") }
                // 手动支招：后台求提示，进行中禁用按钮。
                Button(
                    onClick = {
                        busyHint = true; hintMsg = ""
                        AppServices.scope.launch {
                            // Launched in AppServices.scope rather than a composition-bound scope,
                            // so leaving the screen does not cancel the request. busyHint was set
                            // before launch and keeps the button disabled meanwhile.
                            requestCoachHint(vm, narrator, coachHint, coachText, coachThinking)
                        }
                    },
                    enabled = !busyHint && vm.isHumanTurn,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D7BE0)),
                ) {
                    if (busyHint) {
                        CircularProgressIndicator(modifier = Modifier.width(16.dp).height(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("💡 支招")
                    }
                }
            }

            // 终局：横幅、鼓励语、通知卡、再来一局与复盘入口。
            when (val p = phase) {
                is GamePhase.HumanWon -> {
                    Banner(p.text, boardGreen)
                    Text(CheerCopy.winText(), color = secondaryText, fontSize = 12.sp) // 喝彩句
                    // 档位调整通知卡。
                    notices.forEach { n -> NoticeCard(n) }
                    // SAME_AGAIN overrides the intent saved in setup, so the difficulty director
                    // tunes the rematch as a repeat of the same level.
                    PlayAgain {
                        startMatch(vm, narrator, shieldRoundState, setupState, coachHint,
                            coachText, noticesState, phaseState,
                            coachTipState, intent = OpponentIntent.SAME_AGAIN)
                    }
                    // Available only after a finished game. It switches the in-screen review flag
                    // instead of navigating.
                    ReviewButton { showReview = true } // 复盘入口
                }
                is GamePhase.AiWon -> {
                    Banner(p.text, accentOrange)
                    // 保护赛落败只鼓励重来。
                    val msg = if (shieldRound) "差一点点！再试一次，你一定能吃到白棋！"
                              else CheerCopy.loseText()
                    Text(msg, color = secondaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
                    notices.forEach { n -> NoticeCard(n) }
                    // 保护赛输了重开保护赛，否则同档再来。
                    if (shieldRound) {
                        // A lost shield round restarts the shield round itself, which also resets
                        // the auto-hint counter to 0.
                        PlayAgain("再试一次！") {
                            startShieldGame(vm, narrator, shieldRoundState, autoHintCount,
                                setupState, coachHint, coachText, coachTipState, noticesState, phaseState)
                        }
                    } else {
                        PlayAgain {
                            // Outside the shield round a loss is followed by a same-level rematch,
                            // exactly like the win branch.
                            startMatch(vm, narrator, shieldRoundState, setupState, coachHint,
                                coachText, noticesState, phaseState,
                                coachTipState, intent = OpponentIntent.SAME_AGAIN)
                        }
                    }
                    ReviewButton { showReview = true }
                }
                else -> {}
            }
            Spacer(Modifier.height(8.dp))
        }

        // 对局设置弹窗：开始即放弃保护赛，按设置开新局。
        if (pendingSetup) {
            // Starting from the sheet records that the player opted out of the shield round and
            // starts with the sheet's own intent, since no intent override is passed.
            SetupSheet(
                setup,
                onSetupChange = { setup = it },
                onStart = {
                    pendingSetup = false
                    AppServices.onboarding.markShieldOptedOut()
                    startMatch(vm, narrator, shieldRoundState, setupState, coachHint,
                        coachText, noticesState, phaseState,
                        coachTipState)
                },
            )
        }
    }

}

/**
 * These getter/setter pairs read and write a MutableState's value. That lets plain functions
 * outside the composable change screen state and still trigger recomposition.
 */
private fun shieldRound(state: MutableState<Boolean>): Boolean = state.value

private fun setShieldRound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun autoHintCount(state: MutableState<Int>): Int = state.value

private fun setAutoHintCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun soundOn(state: MutableState<Boolean>): Boolean = state.value

private fun setSoundOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun coachVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setCoachVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setup(state: MutableState<GameSetup>): GameSetup = state.value

private fun setSetup(state: MutableState<GameSetup>, value: GameSetup) {
    state.value = value
}

private fun notices(state: MutableState<List<PendingNotice>>): List<PendingNotice> = state.value

private fun setNotices(state: MutableState<List<PendingNotice>>, value: List<PendingNotice>) {
    state.value = value
}

private fun coachHint(state: MutableState<GoPoint?>): GoPoint? = state.value

private fun setCoachHint(state: MutableState<GoPoint?>, value: GoPoint?) {
    state.value = value
}

/**
 * Unlike its neighbours this getter is internal, so other files in the module can read a
 * coach-text holder through it.
 */
internal fun coachText(state: MutableState<String>): String = state.value

private fun setCoachText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun suppressHints(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal like coachText; it writes a Boolean holder for callers elsewhere in the module.
 */
internal fun setSuppressHints(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun coachTip(state: MutableState<CoachTip?>): CoachTip? = state.value

private fun setCoachTip(state: MutableState<CoachTip?>, value: CoachTip?) {
    state.value = value
}

private fun phase(state: MutableState<GamePhase>): GamePhase = state.value

private fun setPhase(state: MutableState<GamePhase>, value: GamePhase) {
    state.value = value
}

private fun shareCard(state: MutableState<ShareCardData?>): ShareCardData? = state.value

/**
 * 开始一盘对弈。
 * [intent] 不为空时代替本局设置里的对手意图，用于难度调整。
 */
private fun startMatch(
    model: GameViewModel,
    narrator: Narrator,
    shieldRoundState: MutableState<Boolean>,
    setupState: MutableState<GameSetup>,
    coachHintState: MutableState<GoPoint?>,
    coachTextState: MutableState<String>,
    noticesState: MutableState<List<PendingNotice>>,
    phaseState: MutableState<GamePhase>,
    coachTipState: MutableState<CoachTip?>,
    intent: OpponentIntent? = null
) {
    // Unlike the first-game path, this ends the shield round. It also leaves the auto-hint count
    // untouched.
    setShieldRound(shieldRoundState, false)
    // The setup holder is read here rather than passed by value, so the latest sheet choices are
    // used even when called from a play-again button.
    val s = setup(setupState)
    // The difficulty director maps the chosen level plus the intent to a tuning. Only tuning.level
    // reaches the view model, so the played level can differ from s.level.
    val tuning = AppServices.difficultyDirector.tuning(s.level, intent ?: s.intent)
    // Restart comes before the UI resets, so the cleared hint, notices and phase marker describe
    // the new game.
    model.restart(s.boardSize, s.humanColor, GameMode.CaptureGoal(s.captureTarget), tuning.level)
    setCoachHint(coachHintState, null)
    setCoachText(coachTextState, "")
    setNotices(noticesState, emptyList())
    // Resets the settlement marker so the next terminal phase is again treated as a change.
    setPhase(phaseState, GamePhase.Playing)
    AppServices.gate.enterGame()
    AppServices.restReminder.gameStarted()    // 开始计时：超出护栏时间进行提醒
    AppServices.flowDepth.begin()              // 开始记录心流深度
    // Normal matches open with a coach tip shown as a card and read aloud together with a prefix.
    // The shield round starts without one.
    val opening = CoachTips.openingTip()
    setCoachTip(coachTipState, opening)
    narrator.speak("开局锦囊。${opening.text}")
}

/**
 * 首局特训：5 路小棋盘，执黑，吃掉 1 颗白子即胜。
 */
private fun startShieldGame(
    model: GameViewModel,
    narrator: Narrator,
    shieldRoundState: MutableState<Boolean>,
    autoHintCountState: MutableState<Int>,
    setupState: MutableState<GameSetup>,
    coachHintState: MutableState<GoPoint?>,
    coachTextState: MutableState<String>,
    coachTipState: MutableState<CoachTip?>,
    noticesState: MutableState<List<PendingNotice>>,
    phaseState: MutableState<GamePhase>
) {
    // The shield flag is set before restart so the effects keyed on shieldRound, the idle hints
    // and the narration filter, already treat the new game as a shield round.
    setShieldRound(shieldRoundState, true)
    setAutoHintCount(autoHintCountState, 0)
    // The first-game plan is also written into setup, so the sheet opened later by the gear shows
    // these values until the player changes them.
    setSetup(setupState, GameSetup(FirstGamePlan.BOARD_SIZE, GoPlayer.BLACK, FirstGamePlan.CAPTURE_GOAL, FirstGamePlan.level))
    // Unlike startMatch, this does not ask the difficulty director; the level comes straight from
    // FirstGamePlan.
    model.restart(FirstGamePlan.BOARD_SIZE, GoPlayer.BLACK, GameMode.CaptureGoal(FirstGamePlan.CAPTURE_GOAL), FirstGamePlan.level)
    setCoachHint(coachHintState, null)
    setCoachText(coachTextState, "")
    setCoachTip(coachTipState, null)
    setNotices(noticesState, emptyList())
    setPhase(phaseState, GamePhase.Playing)
    // The gate, rest reminder and flow tracking are entered the same way as in startMatch, so the
    // settlement effect's calls stay paired with a start.
    AppServices.gate.enterGame()
    AppServices.restReminder.gameStarted()    // 第一课也要计时护栏
    AppServices.flowDepth.begin()              // 第一课也记录心流深度
    narrator.speak("第一盘棋开始！你是黑棋，先吃掉一颗白棋就赢。大胆下吧！")
}

/**
 * 小棋灵支招：请求引擎提示点位，显示文字气泡并朗读，棋盘上标出该点 8 秒。
 * 请求失败或没有提示时不做任何事；支招次数达到 3 次后不再提示。
 */
private fun giveAutoHint(
    model: GameViewModel,
    narrator: Narrator,
    autoHintCountState: MutableState<Int>,
    coachHintState: MutableState<GoPoint?>,
    coachTextState: MutableState<String>
) {
    AppServices.scope.launch {
        // Any exception from the suggestion request becomes a failed result, and a null point is
        // treated like no hint; both end the coroutine without touching state.
        val result = runCatching { model.coachSuggest() }
        if (!result.isSuccess) {
            return@launch
        }
        val point = result.getOrNull() ?: return@launch

        // The cap is checked after the suggestion arrives, so two hints started close together
        // cannot both go past it. With the count at 2 the first one raises it to 3 and the second
        // stops here.
        if (autoHintCount(autoHintCountState) >= FirstGamePlan.MAX_AUTO_HINTS) {
            return@launch // 超过 3 次不再提示
        }
        setAutoHintCount(autoHintCountState, autoHintCount(autoHintCountState) + 1)
        setCoachHint(coachHintState, point)
        // The point is turned into a board coordinate for this board size, and
        // CoachPhrases.speakable turns that into the text shown and spoken.
        val coord = GoBoard.gtpCoordinate(point, model.boardSize)
        setCoachText(coachTextState, "✨ 小棋灵支招：试试下在${CoachPhrases.speakable(coord)}！")
        narrator.speak("小棋灵支招：试试下在${CoachPhrases.speakable(coord)}！")
        // The marker stays for HINT_SHOW_MS. The text line is not cleared here and stays until the
        // next request or restart.
        delay(FirstGamePlan.HINT_SHOW_MS)
        // 只在标记仍是这次的提示时才清除
        if (coachHint(coachHintState) == point) {
            setCoachHint(coachHintState, null)
        }
    }
}

// Draws the rank bar: the current tier, the distance to the next tier, a progress bar
// and the points/win/loss line.
@Composable
private fun RankBar(store: RankStore, points: Int, wins: Int, losses: Int) {
    // nextTier is null at the top tier; the text then switches to the fixed top-tier line instead
    // of a distance.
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
            // Distance is the next tier's minimum minus current points; for example a minimum of
            // 300 with 240 points reads "还差 60 分".
            val progressText = if (next == null) "已到顶！三段大师 🎉"
            else "距 ${next.name} 还差 ${next.minPoints - points} 分"
            Text(progressText, color = secondaryText, fontSize = 11.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val p = store.progressToNext.toFloat()
            Box(Modifier.weight(1f).height(6.dp).background(Color(0xFFEDE4D6), RoundedCornerShape(3.dp))) {
                // The progress fraction is clamped to 0..1 before sizing the fill, so a value of
                // 1.2 draws a full bar and a negative value draws none.
                Box(Modifier.fillMaxWidth(p.coerceIn(0f, 1f)).height(6.dp).background(accentOrange, RoundedCornerShape(3.dp)))
            }
            Text("$points 分 · ${wins}胜 ${losses}负", color = secondaryText, fontSize = 10.sp)
        }
    }
}

/**
 * The target suffix appears only when bonus is above 0; value 2 with bonus 5 reads "2 / 5", and
 * bonus 0 shows just "2".
 */
@Composable private fun ScoreChip(label: String, value: Int, bonus: Int, accent: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier
        .background(white80, RoundedCornerShape(12.dp))
        .padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = secondaryText, fontSize = 11.sp, maxLines = 1)
        Row(verticalAlignment = Alignment.Top) {
            Text(value.toString(), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (bonus > 0) { Text(" / $bonus", color = secondaryText, fontSize = 13.sp) }
        }
    }
}

/**
 * RoundedCornerShape(50) is a 50 percent corner, which gives a pill shape; the background is the
 * text colour at 15 percent alpha.
 */
@Composable private fun Banner(text: String, color: Color) {
    Text(text, modifier = Modifier
        .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
        .padding(horizontal = 20.dp, vertical = 10.dp), color = color, fontWeight = FontWeight.Bold)
}

// Composables that draw a notice card, a play-again button and a review button.
@Composable
private fun NoticeCard(notice: PendingNotice) {
    // The card lays out a fixed leaf icon beside the notice's title and message.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .background(boardGreen.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("🍃", fontSize = 20.sp)
        Column {
            Text(notice.title, color = inkText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(notice.message, color = secondaryText, fontSize = 11.sp)
        }
    }
}

/**
 * The label defaults to the normal replay text; the shield-round loss passes its own.
 */
@Composable
private fun PlayAgain(label: String = "再来一局！", onClick: () -> Unit) {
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

/**
 * The sheet is a full-screen layer drawn over the game inside the same Box, not a separate dialog
 * window.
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
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(warmBackground, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        Text("新对局", color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // 棋盘路数
        Text("棋盘路数", color = secondaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip compares its size with setup.boardSize, so a size not in this list leaves
            // every chip unselected.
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
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..9).take(5).forEach { target ->
                FilterChip(
                    selected = setup.captureTarget == target,
                    onClick = { setCaptureTargetFirst(onSetupChange, setup, target) },
                    label = { Text("$target") },
                )
            }
        }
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
            // One chip per AiLevel entry, with selection by equality on setup.level.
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
            // One chip per OpponentIntent entry. The chosen intent is what startMatch passes to
            // the difficulty director when no override is given.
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

        // onStart does not read these values itself; startMatch reads them later from the setup
        // holder.
        PrimaryButton("开始对局！", onClick = onStart)
        Spacer(Modifier.height(20.dp))
        } // end 底部面板内容 Column
    } // end 全屏蒙层 Column
}

// Each setter hands onSetupChange a copy of the setup with that one field changed.
private fun setBoardSize(onSetupChange: (GameSetup) -> Unit, setup: GameSetup, size: Int) =
    onSetupChange(setup.copy(boardSize = size))

private fun setHumanBlack(onSetupChange: (GameSetup) -> Unit, setup: GameSetup) =
    onSetupChange(setup.copy(humanColor = GoPlayer.BLACK))

private fun setHumanWhite(onSetupChange: (GameSetup) -> Unit, setup: GameSetup) =
    onSetupChange(setup.copy(humanColor = GoPlayer.WHITE))

/**
 * Both capture-target setters perform the same copy; separate names only tell the two chip rows
 * apart.
 */
private fun setCaptureTargetFirst(onSetupChange: (GameSetup) -> Unit, setup: GameSetup, target: Int) =
    onSetupChange(setup.copy(captureTarget = target))

private fun setCaptureTargetSecond(onSetupChange: (GameSetup) -> Unit, setup: GameSetup, target: Int) =
    onSetupChange(setup.copy(captureTarget = target))

private fun setAiLevel(onSetupChange: (GameSetup) -> Unit, setup: GameSetup, level: AiLevel) =
    onSetupChange(setup.copy(level = level))

private fun setOpponentIntent(onSetupChange: (GameSetup) -> Unit, setup: GameSetup, intent: OpponentIntent) =
    onSetupChange(setup.copy(intent = intent))

@Composable
private fun SetupChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection only swaps the text and background colours; the click is forwarded unchanged.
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
    // animateFloatAsState eases the bar toward each new progress value instead of jumping. The
    // value is used as a width fraction without clamping.
    val animatedProgress by animateFloatAsState(targetValue = progress, label = "quickStatProgress")
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
 * Groups per-point maps and sets keyed by (Int, Int) pairs with one flag and a grid size; as a
 * data class, two instances with equal contents compare equal.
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
 * Bundles layout values (flags, a progress count, paddings, a ratio and panel sizes) into one
 * data-class value.
 */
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

@Composable
private fun SetupSection(
    title: String,
    description: String? = null,
    content: @Composable () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme

    /**
     * The card fills the width with a faint tinted container and no elevation; the title, the
     * optional description and then the content are stacked inside.
     */
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surfaceVariant.copy(alpha = 0.12f)),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // With a null description only the title is drawn above the content.
                if (description != null) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
            }
            content()
        }
    }
}

@Composable
private fun <T> SegmentedTextButtons(
    items: List<Pair<String, T>>,
    selectedIndex: Int,
    onSelect: (T) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Each button gets weight 1f, so all share the row equally. Selection is by position: with
        // three items and selectedIndex 1 only the second is in primary colours, and an index
        // outside the list highlights none.
        items.forEachIndexed { index, (label, value) ->
            val selected = index == selectedIndex
            Button(
                onClick = { onSelect(value) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) colorScheme.primary else colorScheme.surface,
                    contentColor = if (selected) colorScheme.onPrimary else colorScheme.onSurface,
                ),
                shape = RoundedCornerShape(18.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(text = label, maxLines = 1)
            }
        }
    }
}
