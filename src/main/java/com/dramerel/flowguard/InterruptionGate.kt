/*
 * Tracks the focus phase and queues notices so they can be held back while a game is in progress.
 * A caller uses the result of submit() to decide whether to show a notice now or to wait and drain
 * the queue with takePending(). enterGame() and exitToIdle() set their phase from any state.
 */
package com.dramerel.flowguard

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 专注拦截闸门：记录当前专注阶段并收纳待办通知。
 *
 * 状态机：IDLE → IN_GAME → SETTLEMENT → IDLE。
 */
class InterruptionGate {

    private val _phase = MutableStateFlow(FocusPhase.IDLE)
    val phase: StateFlow<FocusPhase> = _phase

    private val _pending = MutableStateFlow<List<PendingNotice>>(emptyList())
    val pending: StateFlow<List<PendingNotice>> = _pending

    fun enterGame() { _phase.value = FocusPhase.IN_GAME }

    /** 进入结算态；当前不在 IN_GAME 时不覆盖。 */
    fun enterSettlement() { if (_phase.value == FocusPhase.IN_GAME) _phase.value = FocusPhase.SETTLEMENT }

    fun exitToIdle() { _phase.value = FocusPhase.IDLE }

    /** 待办入账。返回：当下是否可以直接展示（不在 IN_GAME）。 */
    fun submit(notice: PendingNotice): Boolean {
        _pending.value = _pending.value + notice
        // The notice stays queued even when this returns true.
        return _phase.value != FocusPhase.IN_GAME
    }

    /** 摘出全部待办（按入队序），闸门清零。 */
    fun takePending(): List<PendingNotice> {
        val list = _pending.value
        _pending.value = emptyList()
        return list
    }

    val hasPending: Boolean get() = _pending.value.isNotEmpty()
}
