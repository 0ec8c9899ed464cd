package com.dramerel.app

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dramerel.boardkernel.GoPoint
import com.dramerel.cheerkit.CheerCopy
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.flowguard.PendingNotice
import com.dramerel.gameplay.GamePhase
import com.dramerel.gameplay.GameViewModel
import com.dramerel.soundfx.SoundFx

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GameScreen(modifier: Modifier = Modifier) {
    val vm = remember { GameViewModel(flowTuned = AppServices.flowTunedRegistry(), scope = AppServices.scope) }
    val board by vm.board.collectAsState()
    val phase by vm.phase.collectAsState()
    val lastMove by vm.lastMove.collectAsState()
    val flash by vm.flashCaptures.collectAsState()
    val status by vm.message.collectAsState()
    val rank = AppServices.rank
    val points by rank.points.collectAsState()
    val wins by rank.wins.collectAsState()
    val losses by rank.losses.collectAsState()

    // 新用户首局可进入保护赛（先提子即赢）。
    val shieldWanted = remember { AppServices.onboarding.shieldWanted(AppServices.interest.snapshot().totalWins) }
    var shieldRound by remember { mutableStateOf(false) }
    var idleHints by remember { mutableStateOf(0) }
    // The setup sheet opens immediately only when no shield round is wanted; otherwise the shield
    // game starts first and setup stays reachable from the gear button.
    var pendingSetup by remember { mutableStateOf(!shieldWanted) }

    // 复盘页：在本界面内切换，不走导航。
    var showReview by remember { mutableStateOf(false) }

    // 对局设置弹窗收集的选项。
    var setup by remember { mutableStateOf(GameSetup()) }

    // 结算后要展示的通知卡。
    var notices by remember { mutableStateOf(listOf<PendingNotice>()) }
    var hintPoint by remember { mutableStateOf<GoPoint?>(null) }
    var hintMsg by remember { mutableStateOf("") }
    var busyHint by remember { mutableStateOf(false) }

    // 落子点评卡，可一键关闭。
    var coachTip by remember { mutableStateOf<com.dramerel.coachkit.CoachTip?>(null) }

    // 上一次阶段：胜负产生时只触发一次结算。
    var lastPhase by remember { mutableStateOf<GamePhase>(GamePhase.Playing) }

    // 分享卡弹窗
    var shareData by remember { mutableStateOf<com.dramerel.sharecard.ShareCardData?>(null) }
    shareData?.let { data ->
        ShareCardDialog(data, onDismiss = { shareData = null })
    }

    val narrator = AppServices.narrator

    DisposableEffect(Unit) { onDispose { } }

    // 心流心跳：有落子时维持心流。
    val moveCount = board.moveHistory.size
    // Keyed on move count, so undo that lowers the count also sends a heartbeat while any moves
    // remain.
    LaunchedEffect(moveCount) {
        if (moveCount > 0) {
            AppServices.flowDepth.heartbeat()
        }
    }

    // 旁白：消息变化时朗读；「想棋」类提示不念，保护赛尚未落子时也不念。
    LaunchedEffect(status) {
        // Skips any status containing the thinking marker, and stays quiet in a shield round
        // before the first move so the automatic opening does not get read out.
        if (!status.contains("想棋") && !(shieldRound && moveCount == 0)) narrator.speak(status)
    }

    // 提子时播放提子音效。
    LaunchedEffect(flash.size) {
        // Keyed on the size, so a new capture set of the same size as the previous one does not
        // replay the sound.
        if (flash.isNotEmpty()) AppServices.playSound(SoundFx.CAPTURE)
    }

    // 终局结算：只在 phase 由进行中转到终局的那一刻触发一次（lastPhase 去重）。
    LaunchedEffect(phase) {
        // Phase is captured once so both the dedupe compare and the branch below see the same
        // value, even if the state changes while this effect runs.
        val now = phase
        val prev = lastPhase
        lastPhase = now
        // Fires once per transition into an end phase: lastPhase is updated before the check, so a
        // recomposition that re-runs with the same phase sees now == prev and records nothing.
        // Playing and Thinking are excluded, so only HumanWon or AiWon reach the settlement below.
        if (now != prev && now != GamePhase.Playing && now != GamePhase.Thinking) {
            // 终局：记录战绩与自适应难度
            if (now is GamePhase.HumanWon) {
                rank.record(true, vm.level)
                AppServices.difficultyDirector.record(human = true)
                AppServices.interest.recordGameEnded(human = true)
                // 生成分享卡
                val snap = AppServices.interest.snapshot()
                val card = AppServices.shareCard.onGameEnded(humanWon = true, totalWins = snap.totalWins)
                if (card != null) shareData = card
                AppServices.playSound(SoundFx.WIN)
                // 胜利：播报胜局句与喝彩
                narrator.speak(now.text + " " + CheerCopy.winText())
            } else if (now is GamePhase.AiWon) {
                rank.record(false, vm.level)
                AppServices.difficultyDirector.record(human = false)
                AppServices.interest.recordGameEnded(human = false)
                // The share card result is ignored on a loss; the call still runs so the
                // share-card service sees every game end, not only wins.
                AppServices.shareCard.onGameEnded(humanWon = false, totalWins = AppServices.interest.snapshot().totalWins)
                // 落败：保护赛输了只鼓励重来；其他局用安慰句。
                val line = if (shieldRound) "差一点点！再试一次，你一定能吃到白棋！"
                           else now.text + " " + CheerCopy.loseText()
                narrator.speak(line)
            }
            // Settlement is entered before takePending so notices queued during this game-end,
            // such as difficulty changes recorded above, are included in the list shown on the
            // result screen.
            AppServices.gate.enterSettlement()
            // 结束心流与休息提醒计时，取出待展示的通知。
            AppServices.flowDepth.end()
            AppServices.restReminder.settle()
            // Replaces, not appends: each settlement shows only the notices pending at that
            // moment.
            notices = AppServices.gate.takePending()
        }
    }

    // 首次进入、需要保护赛且尚未落子时，自动开保护赛。
    LaunchedEffect(Unit) {
        // Runs once on entry; it only starts a shield game on an untouched board, so returning to
        // a game already in progress does not reset it.
        if (shieldWanted && phase == GamePhase.Playing && board.moveHistory.isEmpty()) {
            startShieldGame(vm, narrator, onRound = { shieldRound = it }, onHints = { idleHints = it },
                onSetup = { setup = it }, onHint = { hintMsg = it }, onBoard = { hintPoint = it }, onTip = { coachTip = it }, onPending = { notices = it }, onLastPhase = { lastPhase = it })
        }
    }

    // 保护赛中人类久未落子时自动点拨，最多 3 次。
    LaunchedEffect(moveCount, phase, shieldRound) {
        if (!shieldRound) return@LaunchedEffect
        if (phase != GamePhase.Playing || !vm.isHumanTurn()) return@LaunchedEffect
        // Caps automatic hints at three per shield round; idleHints is reset only through the
        // onHints callback passed to startShieldGame and giveAutoHint.
        if (idleHints >= 3) return@LaunchedEffect
        // The move count is captured before sleeping so the recheck after the delay can tell
        // whether the human moved during the wait.
        val curMoves = board.moveHistory.size
        // 开局等 9 秒，之后等 6 秒。
        val wait = if (moveCount == 0) 9_000L else 6_000L
        // This effect is keyed on moveCount, phase and shieldRound, so a move, phase change or
        // leaving the shield round cancels this delay and restarts the countdown.
        delay(wait)
        // 延迟醒来再核对：若 shieldRound 已变 / 落子数已变 / 已不是人类回合，绝不误弹。
        if (!shieldRound) return@LaunchedEffect
        // Compared against the live board rather than moveCount, because the captured key value is
        // stale inside this coroutine after the delay.
        if (board.moveHistory.size != curMoves) return@LaunchedEffect
        if (phase == GamePhase.Playing && vm.isHumanTurn()) {
            giveAutoHint(vm, narrator, onHints = { idleHints = it }, onHint = { hintMsg = it }, onBoard = { hintPoint = it })
        }
    }

    // 复盘页：打开时整屏替换对局界面。
    if (showReview) {
        ReviewScreen(
            boardSize = vm.boardSize,
            doc = vm.exportSGF(),
            onExit = { showReview = false },
        )
        // Returning early leaves the game layout out of composition while the review is shown;
        // remembered state above is kept, so exiting review returns to the same game.
        return
    }

    Box(
        modifier.fillMaxSize().background(WarmBackground),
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
                Text("对弈吧", color = InkText, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { pendingSetup = true }) { Text("⚙") }
            }

            // 段位条：积分与胜负。
            RankBar(rank = rank, points = points, wins = wins, losses = losses)

            // 保护赛时提示获胜条件。
            if (shieldRound) {
                Text(
                    "✨ 新手第一局 · 先吃掉 1 颗棋就赢",
                    color = BoardGreen,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // 比分：双方提子数与目标。
            Row(
                modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ScoreChip("你", vm.humanCaptures, modifier = Modifier.weight(1f), target = vm.captureTarget, color = AccentOrange)
                ScoreChip(vm.level.title, vm.aiCaptures, modifier = Modifier.weight(1f), target = vm.captureTarget, color = BoardGreen)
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
                    Text(tip.text, color = InkText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text("✕", color = SecondaryText, modifier = Modifier.clickable { coachTip = null })
                }
            }

            // 棋盘 + 对方思考中的遮罩
            Box {
                BoardView(
                    board = board, lastMove = lastMove,
                    hintPoint = hintPoint,                        // 只画提示标记，不自动落子
                    flashCaptures = flash,
                    onTap = { p -> vm.tap(p) },
                )
                if (phase == GamePhase.Thinking) {
                    Column(
                        Modifier.align(Alignment.Center).background(Color(0xCCFFFFFF), RoundedCornerShape(10.dp)).padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = AccentOrange)
                        Text("对方想棋中…", color = InkText, fontSize = 12.sp)
                    }
                }
            }

            // 状态文字
            Text(
                status, color = InkText, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )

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
                            val hint = vm.requestHint()
                            hintPoint = hint?.point
                            hintMsg = hint?.text.orEmpty()
                            // Only a non-empty hint is spoken; a null hint clears both the board
                            // marker and the message.
                            if (hintMsg.isNotEmpty()) narrator.speak(hintMsg)
                            busyHint = false
                        }
                    },
                    enabled = !busyHint && vm.isHumanTurn(),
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
                    Banner(p.text, BoardGreen)
                    Text(CheerCopy.winText(), color = SecondaryText, fontSize = 12.sp) // 喝彩句
                    // 档位调整通知卡。
                    notices.forEach { n -> NoticeCard(n) }
                    // Play-again after a win keeps the current setup and asks for the same
                    // opponent again.
                    PlayAgain {
                        startMatch(vm, narrator, onRound = { shieldRound = it }, setup = setup, onBoard = { hintPoint = it },
                            onHint = { hintMsg = it }, onPending = { notices = it }, onLastPhase = { lastPhase = it },
                            onTip = { coachTip = it }, intent = OpponentIntent.SAME_AGAIN)
                    }
                    ReviewButton { showReview = true } // 复盘入口
                }
                is GamePhase.AiWon -> {
                    Banner(p.text, AccentOrange)
                    // 保护赛落败只鼓励重来。
                    val msg = if (shieldRound) "差一点点！再试一次，你一定能吃到白棋！"
                              else CheerCopy.loseText()
                    Text(msg, color = SecondaryText, fontSize = 12.sp, textAlign = TextAlign.Center)
                    notices.forEach { n -> NoticeCard(n) }
                    // 保护赛输了重开保护赛，否则同档再来。
                    if (shieldRound) {
                        PlayAgain("再试一次！") {
                            startShieldGame(vm, narrator, onRound = { shieldRound = it }, onHints = { idleHints = it },
                                onSetup = { setup = it }, onHint = { hintMsg = it }, onBoard = { hintPoint = it }, onTip = { coachTip = it }, onPending = { notices = it }, onLastPhase = { lastPhase = it })
                        }
                    } else {
                        PlayAgain {
                            startMatch(vm, narrator, onRound = { shieldRound = it }, setup = setup, onBoard = { hintPoint = it },
                                onHint = { hintMsg = it }, onPending = { notices = it }, onLastPhase = { lastPhase = it },
                                onTip = { coachTip = it }, intent = OpponentIntent.SAME_AGAIN)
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
            SetupSheet(
                setup,
                onChange = { setup = it },
                onStart = {
                    pendingSetup = false
                    AppServices.onboarding.markShieldOptedOut()
                    startMatch(vm, narrator, onRound = { shieldRound = it }, setup = setup, onBoard = { hintPoint = it },
                        onHint = { hintMsg = it }, onPending = { notices = it }, onLastPhase = { lastPhase = it },
                        onTip = { coachTip = it })
                },
            )
        }
    }

}
