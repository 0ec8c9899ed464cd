/*
 * Wraps the platform TextToSpeech engine to speak Simplified Chinese and publish whether it is
 * speaking. The engine starts asynchronously, and speak() quietly drops text until the init
 * callback marks it ready. Progress callbacks update isSpeaking and fire onSpeakStart/onSpeakEnd,
 * which stop() also fires directly. After shutdown() clears the engine, speak() and stop() do
 * nothing with the engine.
 */
package com.dramerel.narrator

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 语音播报器。
 *
 * - 使用系统 TextToSpeech 引擎（中文）；
 * - 音频使用 USAGE_ASSISTANCE_ACCESSIBILITY / CONTENT_TYPE_SPEECH；
 * - 提供 isSpeaking 状态；
 * - 暴露 isEnabled 开关。
 */
class Narrator(context: Context) {

    private var tts: TextToSpeech? = null
    /**
     * Set only when init succeeds; if the engine fails it stays false, so speak() never reaches
     * the engine.
     */
    private var ready: Boolean = false

    @Volatile
    var isEnabled: Boolean = true

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking

    var onSpeakStart: (() -> Unit)? = null
    var onSpeakEnd: (() -> Unit)? = null

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                tts?.language = Locale.SIMPLIFIED_CHINESE
                ready = true
            }
        }

        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                _isSpeaking.value = true
                onSpeakStart?.invoke()
            }
            override fun onDone(utteranceId: String?) {
                _isSpeaking.value = false
                onSpeakEnd?.invoke()
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                _isSpeaking.value = false
                onSpeakEnd?.invoke()
            }
        })
    }

    fun speak(text: String) {
        if (!isEnabled) return
        if (text.isEmpty()) return
        if (tts == null || !ready) return
        // 换行替换为中文逗号
        val cleaned = text.replace("\n", "，")
        // QUEUE_FLUSH drops anything still queued or playing; every utterance shares one fixed id,
        // which the listener ignores.
        tts?.speak(cleaned, TextToSpeech.QUEUE_FLUSH, null, "haohao.utterance")
    }

    fun stop() {
        tts?.stop()
        // The listener has no onStop override, so an utterance cut off here would not otherwise
        // reset the flag; onSpeakEnd fires even if nothing was speaking.
        _isSpeaking.value = false
        onSpeakEnd?.invoke()
    }

    fun shutdown() {
        tts?.shutdown()
        tts = null
    }
}
