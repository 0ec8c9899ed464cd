package com.dramerel.app

import androidx.compose.runtime.MutableState
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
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
import com.dramerel.sharecard.ShareCardData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun busy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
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

private fun notices(state: MutableState<List<PendingNotice>>): List<PendingNotice> = state.value

private fun coachHint(state: MutableState<GoPoint?>): GoPoint? = state.value

internal fun coachText(state: MutableState<String>): String = state.value

private fun suppressHints(state: MutableState<Boolean>): Boolean = state.value

internal fun setSuppressHints(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun coachTip(state: MutableState<CoachTip?>): CoachTip? = state.value

private fun phase(state: MutableState<GamePhase>): GamePhase = state.value

private fun shareCard(state: MutableState<ShareCardData?>): ShareCardData? = state.value

/**
 * 开始一盘对弈。
 * [intent] 不为空时代替本局设置里的对手意图，用于难度调整。
 */
private fun startMatch(
    model: GameViewModel,
    narrator: Narrator,
    busyState: MutableState<Boolean>,
    setupState: MutableState<GameSetup>,
    coachHintState: MutableState<GoPoint?>,
    coachTextState: MutableState<String>,
    noticesState: MutableState<List<PendingNotice>>,
    phaseState: MutableState<GamePhase>,
    coachTipState: MutableState<CoachTip?>,
    intent: OpponentIntent? = null
) {
    // Unlike the first-game path, this clears the busy flag. It also leaves the auto-hint count
    // untouched.
    setBusy(busyState, false)
    val s = setup(setupState)
    // A non-null intent overrides the one in the setup. The tuned level, not s.level, goes to
    // restart, so the engine plays at the adjusted strength.
    val tuning = AppServices.difficultyDirector.tuning(s.level, intent ?: s.intent)
    model.restart(s.boardSize, s.humanColor, GameMode.CaptureGoal(s.captureTarget), tuning.level)
    setCoachHint(coachHintState, null)
    setCoachText(coachTextState, "")
    setNotices(noticesState, emptyList())
    setPhase(phaseState, GamePhase.Playing)
    AppServices.gate.enterGame()
    AppServices.restReminder.gameStarted()    // 开始计时：超出护栏时间进行提醒
    AppServices.flowDepth.begin()              // 开始记录心流深度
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
    busyState: MutableState<Boolean>,
    autoHintCountState: MutableState<Int>,
    setupState: MutableState<GameSetup>,
    coachHintState: MutableState<GoPoint?>,
    coachTextState: MutableState<String>,
    coachTipState: MutableState<CoachTip?>,
    noticesState: MutableState<List<PendingNotice>>,
    phaseState: MutableState<GamePhase>
) {
    setBusy(busyState, true)
    // Starting the first game resets the hint allowance to the full three.
    setAutoHintCount(autoHintCountState, 0)
    // The setup is stored before restart, and its size, color and capture target must match the
    // arguments on the next line. Later code reading the setup then sees this 5-line, capture-1
    // game.
    setSetup(setupState, GameSetup(5, GoPlayer.BLACK, 1, FirstGamePlan.level))
    model.restart(5, GoPlayer.BLACK, GameMode.CaptureGoal(1), FirstGamePlan.level)
    setCoachHint(coachHintState, null)
    setCoachText(coachTextState, "")
    // The opening tip is cleared here instead of shown, so only the welcome line is spoken.
    setCoachTip(coachTipState, null)
    setNotices(noticesState, emptyList())
    setPhase(phaseState, GamePhase.Playing)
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
    // Runs on the app-wide scope, so the 8-second clear still happens even if the caller's
    // composition goes away.
    AppServices.scope.launch {
        // Any exception from the suggestion request is caught here, so a failed request only ends
        // this coroutine silently.
        val result = runCatching { model.coachSuggest() }
        if (!result.isSuccess) {
            return@launch
        }
        val point = result.getOrNull() ?: return@launch

        // The limit is checked only after a point comes back, so failed or empty requests never
        // use up one of the three hints.
        if (autoHintCount(autoHintCountState) >= 3) {
            return@launch // 超过 3 次不再提示
        }
        // Read-then-write with no lock; the count grows by one per hint actually shown. With a
        // count of 2, this hint makes it 3, and every later call returns here.
        setAutoHintCount(autoHintCountState, autoHintCount(autoHintCountState) + 1)
        setCoachHint(coachHintState, point)
        val coord = GoBoard.gtpCoordinate(point, model.boardSize)
        setCoachText(coachTextState, "✨ 小棋灵支招：试试下在${CoachPhrases.speakable(coord)}！")
        narrator.speak("小棋灵支招：试试下在${CoachPhrases.speakable(coord)}！")
        // The hint mark stays for 8 seconds (8000 ms) before it may be cleared.
        delay(8000)
        // 只在标记仍是这次的提示时才清除
        if (coachHint(coachHintState) == point) {
            setCoachHint(coachHintState, null)
        }
    }
}
