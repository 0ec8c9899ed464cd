package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Cleanup when the game screen leaves composition: ends the flow-depth session
 * and the rest-reminder session, and returns the interruption gate to idle.
 */
fun DisposableEffectScope.GameScreenDisposeEffect(): DisposableEffectResult {
    // Order on leaving: the flow session ends, then the rest session, then the gate goes back to
    // idle.
    return onDispose {
        AppServices.flowDepth.end()
        AppServices.restReminder.sessionEnded()
        AppServices.gate.exitToIdle()
    }
}
