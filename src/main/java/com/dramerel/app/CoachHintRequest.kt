package com.dramerel.app

import androidx.compose.runtime.MutableState
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPoint
import com.dramerel.coachkit.CoachPhrases
import com.dramerel.coachkit.CoachTips
import com.dramerel.gameplay.GameViewModel
import com.dramerel.narrator.Narrator
import kotlinx.coroutines.delay

/**
 * Asks the coach for a move, shows it on the board and speaks a line about it,
 * then clears the hint after eight seconds. Always resets [coachThinking] at the end.
 */
suspend fun requestCoachHint(
    model: GameViewModel,
    narrator: Narrator,
    coachHint: MutableState<GoPoint?>,
    coachText: MutableState<String>,
    coachThinking: MutableState<Boolean>,
) {
    // runCatching turns a failed suggestion into the failure branch, so the code after it still
    // runs and clears coachThinking.
    val result = runCatching { model.coachSuggest() }
        if (result.isSuccess) {
            val pt = result.getOrNull()
            if (pt != null) {
                coachHint.value = pt
                // The point becomes a GTP coordinate for display; the spoken line uses the
                // speakable form of the same coordinate.
                val coord = GoBoard.gtpCoordinate(pt, model.boardSize)
                coachText.value = "${CoachPhrases.suggest(coord)} ${CoachTips.midGameTip().text}"
                narrator.speak(CoachPhrases.suggest(CoachPhrases.speakable(coord)) + CoachTips.midGameTip().text)
                // The hint stays on the board for 8000 ms, and coachThinking stays true until it
                // is cleared.
                delay(8000)
                coachHint.value = null
            } else {
                coachText.value = "教练觉得现在没有着急的好棋，先稳住～"
                narrator.speak(coachText.value)
            }
        }
        if (result.isFailure) {
            coachText.value = "教练打了个盹儿，等一下再问～"
            narrator.speak(coachText.value)
        }
    // This runs on success, on an empty suggestion and on failure alike. Cancellation while delay
    // is waiting skips it.
    coachThinking.value = false
}
