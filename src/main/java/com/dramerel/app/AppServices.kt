/*
 * Holds the app's shared services and shipped data in one process-wide object, filled once by
 * init. init opens a private SharedPreferences-backed key-value store, builds the progress, rank,
 * consent and flow engines on top of it, and creates the narrator and sound players. It then
 * restores the voice and music toggles, makes speech duck the music, and loads the curriculum,
 * puzzle and famous-game lists from JSON. The lateinit properties throw if they are read before
 * init completes, and the data lists stay empty until then.
 */
package com.dramerel.app

import android.content.Context
import com.dramerel.curriculum.CurriculumCatalog
import com.dramerel.curriculum.CurriculumLevel
import com.dramerel.famousgames.FamousGame
import com.dramerel.famousgames.FamousGameLoader
import com.dramerel.flowguard.DifficultyDirector
import com.dramerel.flowguard.DifficultyTuning
import com.dramerel.flowguard.FlowDepthTracker
import com.dramerel.flowguard.InterruptionGate
import com.dramerel.flowguard.RestReminder
import com.dramerel.gamification.ProgressStore
import com.dramerel.interestdashboard.InterestStatsStore
import com.dramerel.kvstore.KeyValueStore
import com.dramerel.narrator.Narrator
import com.dramerel.onboarding.OnboardingStore
import com.dramerel.playai.AiLevel
import com.dramerel.playai.EngineRegistry
import com.dramerel.privacy.GuardianConsentGate
import com.dramerel.puzzles.Puzzle
import com.dramerel.puzzles.PuzzleCatalog
import com.dramerel.puzzles.PuzzleLadder
import com.dramerel.rankchallenge.RankStore
import com.dramerel.sharecard.ShareCardEngine
import com.dramerel.soundfx.BgmPlayer
import com.dramerel.soundfx.SoundFx
import com.dramerel.soundfx.SoundFxPlayer
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Process-wide composition root. Built once via [init]. */
object AppServices {

    // ---- Engines -------------------------------------------------------------
    lateinit var kv: KeyValueStore
        private set
    lateinit var progress: ProgressStore
        private set
    lateinit var interest: InterestStatsStore
        private set
    lateinit var shareCard: ShareCardEngine
        private set
    lateinit var onboarding: OnboardingStore
        private set
    lateinit var rank: RankStore
        private set
    lateinit var consentGate: GuardianConsentGate
        private set
    lateinit var puzzleLadder: PuzzleLadder
        private set
    lateinit var difficultyDirector: DifficultyDirector
        private set
    lateinit var flowDepth: FlowDepthTracker
        private set
    lateinit var gate: InterruptionGate
        private set
    lateinit var restReminder: RestReminder
        private set
    lateinit var narrator: Narrator
        private set
    lateinit var soundFx: SoundFxPlayer
        private set
    lateinit var bgm: BgmPlayer
        private set
    lateinit var scope: CoroutineScope
        private set

    // ---- Loaded assets -------------------------------------------------------
    var curriculumLevels: List<CurriculumLevel> = emptyList()
        private set
    var puzzlePool: List<Puzzle> = emptyList()
        private set
    var famousGames: List<FamousGame> = emptyList()
        private set

    /**
     * Builds a new registry on every call, so it needs init to have set kv. The engine address
     * comes from the haohao.engineUrl system property when that is set. Each AI level's visit
     * count is resolved by DifficultyTuning from the level and the registry's default.
     */
    fun flowTunedRegistry(): EngineRegistry {
        val tuning = DifficultyTuning(kv)
        return EngineRegistry(
            System.getProperty("haohao.engineUrl") ?: "https://engine.example/katago",
            { level: AiLevel, defaultVisits: Int -> tuning.visits(level, defaultVisits) },
        )
    }


        /**
         * Turning voice off also stops any speech in progress. The touched flag makes the next
         * init honour voiceEnabled2 instead of the default-on rule.
         */
        fun setVoiceEnabled(on: Boolean) { narrator.isEnabled = on; if (!on) narrator.stop(); kv.putBool("voiceTouched2", true); kv.putBool("voiceEnabled2", on) }
    /**
     * Setting bgmTouched2 is what makes init apply bgmEnabled2 on the next start; without it the
     * player keeps its own default.
     */
    fun setBgmEnabled(on: Boolean) { bgm.isEnabled = on; kv.putBool("bgmTouched2", true); kv.putBool("bgmEnabled2", on) }
    val voiceEnabled: Boolean get() = narrator.isEnabled
    val bgmEnabled: Boolean get() = bgm.isEnabled
    fun playSound(fx: SoundFx) = soundFx.play(fx)

    /**
     * Volatile so that the unlocked check in init sees a true written under the lock by another
     * thread.
     */
    @Volatile private var initialized = false

    /** Idempotent: safe to call more than once. */
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            // A second check is needed because two threads can both pass the first one before
            // either takes the lock.
            if (initialized) return
            // The application context is kept rather than the caller's context, since this object
            // outlives any screen.
            val app = context.applicationContext
            val prefs = app.getSharedPreferences("haohao.master", Context.MODE_PRIVATE)
            kv = SharedPreferencesKeyValueStore(prefs)
            // SupervisorJob stops one failing child coroutine from cancelling its siblings.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

            progress = ProgressStore(kv)
            interest = InterestStatsStore(kv)
            shareCard = ShareCardEngine(kv)
            onboarding = OnboardingStore(kv)
            rank = RankStore(kv)
            consentGate = GuardianConsentGate(kv)
            puzzleLadder = PuzzleLadder(kv)
            difficultyDirector = DifficultyDirector(kv)
            flowDepth = FlowDepthTracker(kv)
            gate = InterruptionGate()
            // The gate must exist before this line, because the reminder takes it.
            restReminder = RestReminder(gate)
            narrator = Narrator(app)
            soundFx = SoundFxPlayer(app)
            bgm = BgmPlayer(app)
            // Narration defaults ON; the user toggle is remembered via a prefs flag.
            // BG music keeps the player's own default until the user has touched the toggle.
            narrator.isEnabled = kv.getBool("voiceEnabled2") || !kv.getBool("voiceTouched2")
            if (kv.getBool("bgmTouched2")) bgm.isEnabled = kv.getBool("bgmEnabled2")
            // Speaking ducks the music.
            narrator.onSpeakStart = { bgm.duck() }
            narrator.onSpeakEnd = { bgm.unduck() }

            // Load shipped curriculum / puzzle / famous-game JSON from assets,
            // falling back to classpath resources when no asset is found.
            val openAsset: (String) -> InputStream? = { name ->
                runCatching { app.assets.open("$name.json") }.getOrNull()
            }
            val openResource: (String) -> InputStream? = { name ->
                javaClass.classLoader?.getResourceAsStream("$name.json")
            }
            // The resource lookup runs only when the asset open fails, because runCatching turns
            // that exception into null.
            val open: (String) -> InputStream? = { name ->
                openAsset(name) ?: openResource(name)
            }
            // The loaders receive only the opener, so they never touch Android assets directly.
            curriculumLevels = CurriculumCatalog.loadAll(open)
            puzzlePool = PuzzleCatalog.loadAll(open)
            famousGames = FamousGameLoader.loadAll(open)

            // This is set last. If a loader throws, the flag stays false and a later call runs
            // init again.
            initialized = true
        }
    }
}
