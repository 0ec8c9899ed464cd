package com.dramerel.soundfx

import android.content.Context
import android.media.MediaPlayer

/**
 * Background music: loops bgm_adventure while enabled (the default), stops when disabled;
 * [duck] lowers the volume while the narrator speaks and [unduck] restores it.
 */
class BgmPlayer(context: Context) {
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null
    private var volume = FULL_VOLUME

    var isEnabled: Boolean = true
        set(value) {
            field = value
            if (value) start() else stop()
        }

    init {
        start()
    }

    private fun start() {
        if (player == null) {
            // create() answers null where the file can't be played.
            player = MediaPlayer.create(appContext, R.raw.bgm_adventure)?.apply { isLooping = true }
        }
        player?.setVolume(volume, volume)
        player?.start()
    }

    private fun stop() {
        player?.run {
            stop()
            release()
        }
        player = null
    }

    fun duck() {
        volume = DUCKED_VOLUME
        player?.setVolume(volume, volume)
    }

    fun unduck() {
        volume = FULL_VOLUME
        player?.setVolume(volume, volume)
    }

    private companion object {
        const val FULL_VOLUME = 0.6f
        const val DUCKED_VOLUME = 0.15f
    }
}
