package com.dramerel.app

import androidx.compose.runtime.DisposableEffectResult
import com.dramerel.narrator.Narrator

/**
 * [DisposableEffectResult] for LessonScreen's effect: stops the narrator and
 * ends the current flow-depth span.
 */
class NarratorDisposable(private val narrator: Narrator) : DisposableEffectResult {

    /**
     * Stops narration before ending the flow-depth span, so leaving the screen never leaves speech
     * running past the span's end.
     */
    override fun dispose() {
        narrator.stop()
        AppServices.flowDepth.end()
    }
}
