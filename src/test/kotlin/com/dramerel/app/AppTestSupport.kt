package com.dramerel.app

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dramerel.kvstore.KeyValueStore
import com.dramerel.onboarding.OnboardingStore
import com.dramerel.privacy.GuardianConsentGate
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts the app as a user would, from MainActivity, on a known state: the process-wide
 * AppServices is built anew on the stored preferences that [seed] leaves.
 */
object AppTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Clears the stored preferences and lets AppServices be built again on the next start. */
    fun reset(seed: (KeyValueStore) -> Unit = {}) {
        // No update server here: the check fails at once and changes nothing.
        System.setProperty("haohao.updateUrl", "http://127.0.0.1:9/none.json")
        val prefs = context.getSharedPreferences("haohao.master", Context.MODE_PRIVATE)
        prefs.edit().clear().commit()
        seed(SharedPreferencesKeyValueStore(prefs))
        allowNewInit()
    }

    /** The next MainActivity start builds AppServices again, as a new process would. */
    fun allowNewInit() {
        AppServices::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Consent given and the intro seen: the app opens on the tabs. */
    fun seedReturningUser(kv: KeyValueStore) {
        GuardianConsentGate(kv).grant()
        OnboardingStore(kv).markIntroShown()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** The system's TextToSpeech engine reports ready (Robolectric never calls back by itself). */
    fun ttsReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Everything the narrator has said so far. */
    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
}
