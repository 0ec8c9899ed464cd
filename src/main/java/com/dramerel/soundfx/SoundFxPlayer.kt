/*
 * Loads every SoundFx resource into one SoundPool at construction and plays them by enum. load
 * returns a sample id at once and decodes in the background, so a play right after construction
 * may come before its sample is ready.
 */
package com.dramerel.soundfx

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/** Plays the [SoundFx] effects from a [SoundPool] loaded once. */
class SoundFxPlayer(context: Context) {
    /**
     * At most four effects sound together.
     */
    internal val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    private val soundIds: Map<SoundFx, Int> = SoundFx.entries.associateWith { pool.load(context, it.resId, 1) }

    fun play(fx: SoundFx) {
        // Plays at full volume on both channels, with priority 1, no loop and normal rate.
        soundIds[fx]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) }
    }
}
