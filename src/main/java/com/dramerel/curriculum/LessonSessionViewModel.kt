package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds one lesson run as state flows for the UI to observe. tap sends each tap to the handler for
 * the step's kind, nextStep moves forward, and applyStep resets all per-step state. Private flows
 * are exposed as read-only views, while message, showHint, showExplain and shake can also be set
 * from outside.
 */
class LessonSessionViewModel(
    val lesson: Lesson,
    private val scope: CoroutineScope,
    startStep: Int = 0,
    initialWrongAttempts: Int = 0,
) {
    /**
     * startStep is clamped to valid step indices, so 7 in a five-step lesson becomes 4.
     */
    private val _stepIndex = MutableStateFlow(startStep.coerceIn(0, lesson.steps.lastIndex))
    val stepIndex: StateFlow<Int> = _stepIndex

    /**
     * Built from the first step here, then replaced by init through applyStep with the start
     * step's board.
     */
    private val _board = MutableStateFlow(setupStep(lesson.steps.first()))
    val board: StateFlow<GoBoard> = _board

    private val _foundPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val foundPoints: StateFlow<Set<GoPoint>> = _foundPoints

    /** 之前各步已找到的点 */
    private val _completedPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val completedPoints: StateFlow<Set<GoPoint>> = _completedPoints

    /**
     * Overwritten in init by the start step's prompt.
     */
    val message = MutableStateFlow(lesson.steps.first().prompt)

    /**
     * Negative restored counts become 0.
     */
    private val _wrongAttempts = MutableStateFlow(initialWrongAttempts.coerceAtLeast(0))
    val wrongAttempts: StateFlow<Int> = _wrongAttempts

    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished

    val showHint = MutableStateFlow(false)
    val showExplain = MutableStateFlow(false)

    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove

    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures

    /**
     * Set to true on a wrong tap and cleared 400 ms later by a launched coroutine.
     */
    val shake = MutableStateFlow(false)

    /**
     * Answer points for the current step, parsed per board size; entries that
     * CurriculumLoader.point maps to null are dropped.
     */
    private var answers: List<GoPoint> = emptyList()

    init {
        applyStep(lesson.steps[startStep.coerceIn(0, lesson.steps.lastIndex)])
    }

    /**
     * Reads the current index on each access, so hint, explain and boardSize follow nextStep.
     */
    private val step get() = lesson.steps[_stepIndex.value]

    val progressText: String
        get() = "第 ${_stepIndex.value + 1}/${lesson.steps.size} 关"

    val hint: String
        get() = step.hint ?: "再仔细看看棋盘"

    val explain: String
        get() = step.explain

    val boardSize: Int
        get() = step.boardSize

    private fun setupStep(s: LessonStep): GoBoard = CurriculumLoader.setupBoard(s)

    fun tap(point: GoPoint) {
        // While the explanation is showing, taps are ignored until nextStep is called; kinds that
        // LessonStepKind.from does not recognise fall to null and do nothing.
        if (_finished.value || showExplain.value) return
        when (LessonStepKind.from(step.kind)) {
            LessonStepKind.SELECT_POINTS -> handleSelect(point)
            LessonStepKind.PLAY_MOVE -> handlePlay(point)
            null -> Unit
        }
    }

    private fun handleSelect(point: GoPoint) {
        // Tapping a point already found again is neither counted as wrong nor as new.
        if (point in _foundPoints.value) return
        if (point in answers) {
            _foundPoints.value = _foundPoints.value + point
            // The step is complete when the found count reaches the answer count, so with 3
            // answers the third distinct correct tap finishes it.
            if (_foundPoints.value.size == answers.size) {
                message.value = "全部找对啦！"
                showExplain.value = true
            } else {
                message.value = "对！还有 ${answers.size - _foundPoints.value.size} 个，继续找！"
            }
        } else {
            _wrongAttempts.value++
            shake.value = true
            message.value = "这个点不对哦，再想想～"
            scope.launch { delay(400); shake.value = false }
        }
    }

    private fun handlePlay(point: GoPoint) {
        if (point !in answers) {
            _wrongAttempts.value++
            shake.value = true
            message.value = "不是这里哦，点「提示」看看吧～"
            scope.launch { delay(400); shake.value = false }
            return
        }
        try {
            // The move is played on a clone, so a play that throws leaves the shown board, last
            // move and captures unchanged.
            val board = _board.value.clone()
            val outcome = board.play(GoMove.Play(point), step.mover)
            _board.value = board
            _lastMove.value = point
            _flashCaptures.value = outcome.capturedStones
            if (outcome.capturedStones.isNotEmpty()) {
                // Captured stones flash for 700 ms; an empty capture list needs no clearing.
                scope.launch { delay(700); _flashCaptures.value = emptyList() }
            }
            message.value = "正确！"
            showExplain.value = true
        } catch (_: Exception) {
            message.value = "咦，这一手下不了，再看看提示"
        }
    }

    fun nextStep() {
        showExplain.value = false
        // The current step's found points carry over before applyStep clears them.
        _completedPoints.value = _completedPoints.value + _foundPoints.value
        // After the last step the index stays put and only finished is set.
        if (_stepIndex.value + 1 < lesson.steps.size) {
            _stepIndex.value++
            applyStep(lesson.steps[_stepIndex.value])
        } else {
            _finished.value = true
        }
    }

    private fun applyStep(s: LessonStep) {
        _board.value = setupStep(s)
        _foundPoints.value = emptySet()
        _lastMove.value = null
        _flashCaptures.value = emptyList()
        answers = s.answers.mapNotNull { CurriculumLoader.point(it, s.boardSize) }
        message.value = s.prompt
        showHint.value = false
        showExplain.value = false
    }

    /**
     * One star is lost per three wrong attempts, with a floor of one: 0–2 give 3, 3–5 give 2, and
     * 6 or more give 1.
     */
    val earnedStars: Int
        get() = maxOf(1, 3 - minOf(2, _wrongAttempts.value / 3))

    /** 答错≥3 次后返回第一个尚未找到的答案点 */
    val visualHintPoint: GoPoint?
        get() {
            // The count includes initialWrongAttempts, so a resumed session can show the hint at
            // once.
            if (_wrongAttempts.value < 3) return null
            return answers.firstOrNull { it !in _foundPoints.value }
        }
}
