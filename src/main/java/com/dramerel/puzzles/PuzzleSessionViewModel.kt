/*
 * Runs one puzzle session: it picks a puzzle for the ladder's current tier, builds its board and
 * answer points, and turns each tap into updates on StateFlows for the UI. Taps are routed by
 * puzzle kind to point selection or move play. Solving records the first-try result in the ladder
 * and opens the explanation, which blocks taps until nextPuzzle resets state and loads another
 * puzzle. Timed effects such as the shake and the capture flash are cleared by coroutines launched
 * on the given scope.
 */
package com.dramerel.puzzles

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 做题会话 —— 选点 / 落子题的判定 + 闪现吃子 + 错晃 + 说明 +
 * 阶梯制（按首试是否正确记录升降级）。
 */
class PuzzleSessionViewModel(
    private val pool: List<Puzzle>,
    private val ladder: PuzzleLadder,
    private val scope: CoroutineScope,
) {
    /**
     * Starts with no excluded ids. If the catalog returns null, the first pool puzzle is used, so
     * an empty pool throws here.
     */
    private val _current = MutableStateFlow(
        PuzzleCatalog.puzzle(ladder.nextTierIndex, emptyList(), pool) ?: pool.first(),
    )
    val current: StateFlow<Puzzle> = _current

    private val _board = MutableStateFlow(PuzzleBoard.setup(_current.value))
    val board: StateFlow<GoBoard> = _board

    private val _foundPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val foundPoints: StateFlow<Set<GoPoint>> = _foundPoints

    val message = MutableStateFlow(_current.value.prompt)
    private val _wrongAttempts = MutableStateFlow(0)
    val wrongAttempts: StateFlow<Int> = _wrongAttempts
    val showHint = MutableStateFlow(false)
    val showExplain = MutableStateFlow(false)
    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove
    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures
    val shake = MutableStateFlow(false)
    private val _solvedCount = MutableStateFlow(0)
    val solvedCount: StateFlow<Int> = _solvedCount
    private val _lastLadderMove = MutableStateFlow<LadderMove?>(null)
    val lastLadderMove: StateFlow<LadderMove?> = _lastLadderMove

    /**
     * Must be recomputed whenever _current changes, and nextPuzzle does this right after building
     * the new board.
     */
    private var answers: List<GoPoint> = PuzzleBoard.answers(_current.value)
    /**
     * Ids of recently shown puzzles, oldest first, handed to the catalog so it can avoid repeating
     * them.
     */
    private val recentIds = mutableListOf<String>()

    val hint: String get() = _current.value.hint ?: "再仔细看看棋盘"
    val explain: String get() = _current.value.explain
    val boardSize: Int get() = _current.value.boardSize
    val tierIndex: Int get() = ladder.nextTierIndex
    val correctStreak: Int get() = ladder.correctStreak.value
    val tierTitle: String get() = "第 ${ladder.nextTierIndex} 关"

    /** 单击（选点 / 落子）；显示说明时忽略。 */
    fun tap(point: GoPoint) {
        // While the explanation is open, solved() cannot fire a second time for the same puzzle.
        // Kinds other than the two strings below are ignored.
        if (showExplain.value) return
        when (_current.value.kind) {
            "selectPoints" -> handleSelect(point)
            "playMove" -> handlePlay(point)
        }
    }

    private fun handleSelect(point: GoPoint) {
        // Tapping a point already found again neither counts as a miss nor changes the message.
        if (point in _foundPoints.value) return
        if (point in answers) {
            _foundPoints.value = _foundPoints.value + point
            if (_foundPoints.value.size == answers.size) {
                message.value = "全部找对啦！"
                solved()
            } else {
                // For example, with 3 answers and 2 found, the message reports 1 left.
                message.value = "对！还有 ${answers.size - _foundPoints.value.size} 个，继续找！"
            }
        } else {
            miss()
        }
    }

    private fun handlePlay(point: GoPoint) {
        if (point in answers) {
            try {
                // The move is played on a copy, and the copy is published only if play does not
                // throw, so an illegal move leaves the shown board untouched.
                val b = _board.value.clone()
                val outcome = b.play(GoMove.Play(point), _current.value.mover)
                _board.value = b
                _lastMove.value = point
                _flashCaptures.value = outcome.capturedStones
                if (outcome.capturedStones.isNotEmpty()) {
                    // The clear timer is only launched when something was captured.
                    scope.launch {
                        // 吃子闪现约 700ms
                        delay(700)
                        _flashCaptures.value = emptyList()
                    }
                }
                message.value = "正确！"
                solved()
            } catch (e: Exception) {
                // A rejected move is neither counted as a miss nor solved.
                message.value = "咦，这一手下不了，再看看提示"
            }
        } else {
            miss()
        }
    }

    private fun miss() {
        _wrongAttempts.value += 1
        shake.value = true
        message.value = "这个点不对哦，再想想～"
        // Rapid misses each launch their own reset, so the first one to finish turns the shake
        // off.
        scope.launch {
            delay(400)
            shake.value = false
        }
    }

    private fun solved() {
        // 仅首试即对（无错误尝试）才记为正确
        val firstTry = _wrongAttempts.value == 0
        _lastLadderMove.value = ladder.record(firstTry)
        _solvedCount.value += 1
        showExplain.value = true
    }

    /** 下一题：换题 + 清状态。 */
    fun nextPuzzle() {
        showExplain.value = false
        showHint.value = false
        _wrongAttempts.value = 0
        _foundPoints.value = emptySet()
        _lastLadderMove.value = null
        _lastMove.value = null
        _flashCaptures.value = emptyList()

        recentIds.add(_current.value.id)
        // Keeps only the last six ids; adding a seventh drops the oldest.
        while (recentIds.size > 6) recentIds.removeAt(0)
        _current.value =
            PuzzleCatalog.puzzle(ladder.nextTierIndex, recentIds.toList(), pool) ?: _current.value
        _board.value = PuzzleBoard.setup(_current.value)
        answers = PuzzleBoard.answers(_current.value)
        message.value = _current.value.prompt
    }

    /** 错两次及以上后露出一个未找点作提示环，否则 null。 */
    val visualHintPoint: GoPoint?
        get() = if (_wrongAttempts.value >= 2) answers.firstOrNull { it !in _foundPoints.value } else null
}
