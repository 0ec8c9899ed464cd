/*
 * Runs a Go game between a human and an AI engine and publishes the game state through StateFlows.
 * A human tap plays on a cloned board, stores the prior board as an undo snapshot, appends a "B
 * D4"-style token and checks the capture goal; if the game goes on, it launches aiTurn in the
 * caller's scope. The engine receives the token list on every request and answers with a
 * coordinate, PASS or RESIGN. Undo pops snapshots and rebuilds the tokens from the restored
 * board's history, and exportSGF converts those tokens into an SGF document.
 */
package com.dramerel.gameplay

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.GoRuleError
import com.dramerel.playai.AiEngineError
import com.dramerel.playai.AiEnginePort
import com.dramerel.playai.AiLevel
import com.dramerel.playai.EngineRegistry
import com.dramerel.playai.withFallback
import com.dramerel.sgf.SgfDocument
import com.dramerel.sgf.SgfMoveRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The interactive game controller.
 *
 * @property scope Caller-provided [CoroutineScope] used to launch AI turns and
 *   animation timers.
 */
class GameViewModel(
    var boardSize: Int = 9,
    var humanColor: GoPlayer = GoPlayer.BLACK,
    var mode: GameMode = GameMode.CaptureGoal(3),
    var level: AiLevel = AiLevel.LITTLE_HELPER,
    val engineRegistry: EngineRegistry = EngineRegistry(System.getProperty("haohao.engineUrl") ?: "https://engine.example/katago"),
    private val scope: CoroutineScope,
) {
    /**
     * Moves and passes are played on a clone, and the clone is then assigned here, so collectors
     * get a new board object for each move.
     */
    private val _board = MutableStateFlow(GoBoard(boardSize))
    val board: StateFlow<GoBoard> = _board
    private val _phase = MutableStateFlow<GamePhase>(GamePhase.Playing)
    val phase: StateFlow<GamePhase> = _phase
    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove
    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures
    /**
     * This flow is public and mutable. The fallback callback and every game step overwrite it with
     * the latest user-facing text.
     */
    val message = MutableStateFlow("")

    // Registry with a fallback engine; the user is told when the fallback kicks in.
    private val effectiveRegistry: EngineRegistry by lazy {
        // Because the delegate is lazy, the fallback-wrapped registry is built once, on the first
        // engine request. restart does not rebuild it. The engine getter reads level on every
        // call, so a level change still takes effect.
        engineRegistry.withFallback {
            fellBack = true
            message.value = "远端高手走神了，棋灵小伙伴来帮忙！"
        }
    }

    /** Set when the fallback engine answered this AI turn, so its notice is not overwritten. */
    @Volatile private var fellBack = false
    /** Engine for the current level, with fallback. */
    private val engine: AiEnginePort
        get() = effectiveRegistry.engine(level)

    /**
     * Each token is "<B|W> <gtp coordinate or PASS>". The engine reads this list, exportSGF parses
     * it, and restart and rebuildTokens replace it with a new list.
     */
    private var moveTokens = mutableListOf<String>()
    /**
     * Each snapshot is the board as it was just before a stored move. undo restores the board from
     * this list.
     */
    private var snapshots = mutableListOf<GoBoard>() // per-move snapshots for undo

    init {
        // captureTarget is a getter over mode, which the constructor has already set, so it can be
        // read here even though it is declared further down. It shows 0 for modes other than
        // CaptureGoal.
        message.value = "你执${if (humanColor == GoPlayer.BLACK) "黑" else "白"}先行，吃掉 $captureTarget 颗就赢！"
    }

    /** Swap board size / color / capture target / AI level mid-game (restarts). */
    fun restart(
        boardSize: Int,
        humanColor: GoPlayer,
        mode: GameMode,
        level: AiLevel,
    ) {
        this.boardSize = boardSize
        this.humanColor = humanColor
        this.mode = mode
        this.level = level
        // Every piece of per-game state goes back to its empty value. Without this, tokens or
        // snapshots from the old game would reach the engine or undo.
        _board.value = GoBoard(boardSize)
        _phase.value = GamePhase.Playing
        _lastMove.value = null
        _flashCaptures.value = emptyList()
        moveTokens = mutableListOf()
        snapshots = mutableListOf()
        message.value = "你执${if (humanColor == GoPlayer.BLACK) "黑" else "白"}先行，吃掉 $captureTarget 颗就赢！"
        // Black moves first, so with the human on White the engine opens.
        if (humanColor == GoPlayer.WHITE) scope.launch { aiTurn() }
    }

    /**
     * This is 0 for any mode that is not CaptureGoal.
     */
    val captureTarget: Int
        get() = (mode as? GameMode.CaptureGoal)?.target ?: 0

    /** Human's captures (the stones they ate). */
    val humanCaptures: Int
        get() = if (humanColor == GoPlayer.BLACK) _board.value.capturedByBlack else _board.value.capturedByWhite

    /** AI's captures. */
    val aiCaptures: Int
        get() = if (humanColor == GoPlayer.BLACK) _board.value.capturedByWhite else _board.value.capturedByBlack

    /**
     * This is false while the engine is thinking, even though tap itself also accepts the Thinking
     * phase.
     */
    val isHumanTurn: Boolean
        get() = _board.value.turn == humanColor && _phase.value == GamePhase.Playing

    // ── Player move ──────────────────────────────────────────────────────────

    fun tap(point: GoPoint) {
        // After a failed engine turn the AI is still to move: a tap asks it again.
        if (_phase.value == GamePhase.Playing && _board.value.turn != humanColor) {
            scope.launch { aiTurn() }
            return
        }
        // A tap is accepted in the Playing or Thinking phase, but only when the board says it is
        // the human's turn.
        if ((_phase.value != GamePhase.Playing && _phase.value != GamePhase.Thinking) ||
            _board.value.turn != humanColor
        ) {
            return
        }
        try {
            // If play throws, neither _board nor snapshots has changed yet, so a rejected move
            // leaves no trace.
            val snapBefore = _board.value.clone()
            val b = snapBefore.clone()
            val o = b.play(GoMove.Play(point), humanColor)
            _board.value = b
            snapshots.add(snapBefore)
            recordToken(point, humanColor)
            _lastMove.value = point
            animateCapture(o.capturedStones)
            // checkCaptureGoal may move the phase to a win. In that case no message is set and the
            // AI is not started.
            checkCaptureGoal()
            if (_phase.value == GamePhase.Playing) {
                message.value =
                    if (o.capturedStones.isEmpty()) {
                        "落子成功，轮到 ${level.title} 了"
                    } else {
                        "太棒了！吃掉 ${o.capturedStones.size} 颗子！"
                    }
                scope.launch { aiTurn() }
            }
        } catch (e: GoRuleError) {
            // Rule violations get a specific hint from explain. Any other exception falls through
            // to the generic message below.
            message.value = explain(e)
        } catch (_: Exception) {
            message.value = "这一手不能下哦"
        }
    }

    fun humanPass() {
        if (_board.value.turn != humanColor || _phase.value != GamePhase.Playing) {
            return
        }
        // The snapshot and the token are recorded even if the pass itself fails, because
        // runCatching discards that failure.
        val snapBefore = _board.value.clone()
        snapshots.add(snapBefore)
        _board.value = snapBefore.clone().also { b -> runCatching { b.play(GoMove.Pass, humanColor) } }
        moveTokens.add("${if (humanColor == GoPlayer.BLACK) "B" else "W"} PASS")
        message.value = "你停着了，轮到对方"
        scope.launch { aiTurn() }
    }

    fun undo() {
        // While the engine is thinking its reply is still on the way: nothing to take back yet.
        if (_phase.value == GamePhase.Thinking) return
        // Take back the human's last move and whatever followed it (the AI's reply, if any), so
        // the restored board always has the human to move.
        val i = snapshots.indexOfLast { it.turn == humanColor }
        if (i < 0) return
        val b = snapshots[i]
        snapshots = snapshots.subList(0, i).toMutableList()
        _board.value = b
        // The tokens are rebuilt from the restored board's history, so the engine and the export
        // agree with the board shown.
        rebuildTokens()
        // Undo always resumes play, even from a finished game.
        _phase.value = GamePhase.Playing
        message.value = "悔棋成功，再想一想"
    }

    // ── AI turn ──────────────────────────────────────────────────────────────

    private suspend fun aiTurn() {
        // The Playing check at the start and the Thinking phase set next stop a second AI turn
        // from starting while one is running.
        if (_phase.value != GamePhase.Playing) return
        _phase.value = GamePhase.Thinking
        message.value = "${level.title} 正在想棋…"
        fellBack = false
        try {
            // The reply is uppercased, so the PASS and RESIGN checks ignore case. The visit count
            // comes from engineRegistry for the current level.
            val reply =
                engine
                    .genMove(
                        boardSize,
                        6.5,
                        0,
                        humanColor.opponent,
                        engineRegistry.visits(level),
                        moveTokens.toList(),
                    ).uppercase()

            // Returning here skips the final phase reset, so the HumanWon result stays.
            if (reply == "RESIGN") {
                _phase.value = GamePhase.HumanWon("对方认输了，你赢啦！")
                return
            }
            // An engine pass is played on a clone like a stone, with its snapshot and token.
            if (reply == "PASS") {
                val snapBefore = _board.value.clone()
                _board.value = snapBefore.clone().also { b -> runCatching { b.play(GoMove.Pass, humanColor.opponent) } }
                snapshots.add(snapBefore)
                moveTokens.add("${if (humanColor.opponent == GoPlayer.BLACK) "B" else "W"} PASS")
                message.value = "对方停着了，轮到你"
                _phase.value = GamePhase.Playing
                return
            }
            // If the coordinate does not parse, or the move is illegal, the board is left as it is
            // and control falls through to the phase reset at the end.
            val pt = GoBoard.point(reply, boardSize)
            if (pt != null) {
                val snapBefore = _board.value.clone()
                val b = snapBefore.clone()
                val o = runCatching { b.play(GoMove.Play(pt), humanColor.opponent) }.getOrNull()
                if (o != null) {
                    _board.value = b
                    snapshots.add(snapBefore)
                    recordToken(pt, humanColor.opponent)
                    _lastMove.value = pt
                    animateCapture(o.capturedStones)
                    checkCaptureGoal()
                    // The phase is still Thinking unless the capture ended the game; after a
                    // fallback its notice stays unless the move captured.
                    if (_phase.value == GamePhase.Thinking && !(fellBack && o.capturedStones.isEmpty())) {
                        message.value =
                            if (o.capturedStones.isEmpty()) {
                                "轮到你了"
                            } else {
                                "哎呀，被吃掉 ${o.capturedStones.size} 颗子，别灰心！"
                            }
                    }
                }
            }
            // An unreadable or illegal move leaves the AI to move: it is a bad reply.
            if (_board.value.turn != humanColor) throw AiEngineError.BadResponse
        } catch (_: AiEngineError.Network) {
            // Each failure path only sets a message. The phase reset below then hands control back
            // to the human.
            message.value = "网络实在连不上，等信号好一些再继续~"
        } catch (_: AiEngineError.BadResponse) {
            message.value = "对方想棋遇到点小问题，再点一下试试~"
        } catch (e: Exception) {
            message.value = "引擎走神了（$e），你可以悔棋或换对手"
        }
        // The phase is reset only if it is still Thinking, so a win set by checkCaptureGoal is
        // kept.
        if (_phase.value == GamePhase.Thinking) _phase.value = GamePhase.Playing
    }

    // ── Capture goal ────────────────────────────────────────────────────────

    private fun checkCaptureGoal() {
        // Modes other than CaptureGoal never end the game here.
        val goal = mode as? GameMode.CaptureGoal ?: return
        val target = goal.target
        // The human's count is checked first, so if both sides reach the target on the same move,
        // the human wins. Example: with target 3 and captures of 3 each, the result is HumanWon.
        if (humanCaptures >= target) {
            _phase.value = GamePhase.HumanWon("率先吃到 $target 子，你赢了！🎉")
            return
        }
        if (aiCaptures >= target) {
            _phase.value = GamePhase.AiWon("对方先吃够了，再来一局一定赢！")
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun recordToken(
        p: GoPoint,
        player: GoPlayer,
    ) {
        val color = if (player == GoPlayer.BLACK) "B" else "W"
        // The token color comes from the player argument, not from board.turn.
        moveTokens.add("$color ${GoBoard.gtpCoordinate(p, boardSize)}")
    }

    private fun rebuildTokens() {
        moveTokens = mutableListOf()
        for (i in _board.value.moveHistory.indices) {
            // Colors are assumed to alternate from Black at index 0. Example: the history [Play
            // D4, Pass, Play C3] becomes "B D4", "W PASS", "B C3".
            val player = if (i % 2 == 0) GoPlayer.BLACK else GoPlayer.WHITE
            val c = if (player == GoPlayer.BLACK) "B" else "W"
            when (val m = _board.value.moveHistory[i]) {
                is GoMove.Pass -> moveTokens.add("$c PASS")
                is GoMove.Play -> moveTokens.add("$c ${GoBoard.gtpCoordinate(m.point, boardSize)}")
            }
        }
    }

    private fun animateCapture(stones: List<GoPoint>) {
        if (stones.isEmpty()) return
        // The captured points stay flagged for 700 ms. Each call starts its own timer, and that
        // timer clears the whole list.
        _flashCaptures.value = stones
        scope.launch {
            delay(700)
            _flashCaptures.value = emptyList()
        }
    }

    // ── Export & Coach ──────────────────────────────────────────────────────

    /** Export the recorded moves as an SGF document. */
    fun exportSGF(): SgfDocument {
        val records =
            moveTokens.mapNotNull { token ->
                val parts = token.split(" ")
                // Malformed tokens are dropped rather than failing the export. Any color field
                // other than "B" is read as White.
                if (parts.size != 2) return@mapNotNull null
                val player = if (parts[0] == "B") GoPlayer.BLACK else GoPlayer.WHITE
                when (parts[1]) {
                    "PASS" -> SgfMoveRecord(player, GoMove.Pass)
                    else -> {
                        // A coordinate that GoBoard.point cannot parse drops that token.
                        val pt = GoBoard.point(parts[1], boardSize) ?: return@mapNotNull null
                        SgfMoveRecord(player, GoMove.Play(pt))
                    }
                }
            }
        return SgfDocument(boardSize = boardSize, moves = records)
    }

    /** Engine-suggested best point for the human in the current position. */
    suspend fun coachSuggest(): GoPoint? {
        // Use at least 64 visits for hints
        val visits = maxOf(engineRegistry.visits(level), 64)
        // This asks for a move for the human's color using the current tokens. It does not play
        // the move or change any state.
        val reply =
            engine
                .genMove(
                    boardSize,
                    6.5,
                    0,
                    humanColor,
                    visits,
                    moveTokens.toList(),
                ).uppercase()
        // A pass, a resignation or an unparseable reply all give null, meaning there is no
        // suggestion.
        return if (reply == "PASS" || reply == "RESIGN") null else GoBoard.point(reply, boardSize)
    }

    companion object {
        /**
         * Each rule error is mapped to a short hint in Chinese, which tap shows as the message.
         */
        fun explain(e: GoRuleError): String =
            when (e) {
                is GoRuleError.Occupied -> "这里已经有棋子啦"
                is GoRuleError.OutOfBounds -> "下到棋盘外面去啦"
                is GoRuleError.Suicide -> "这是禁入点——下进去自己就没气啦"
                is GoRuleError.Ko -> "打劫要隔一手才能回提哦"
                is GoRuleError.NotYourTurn -> "还没轮到你哦"
            }
    }
}
