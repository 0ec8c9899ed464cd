/*
 * Sums continuous play time across games and, once the total reaches restAfterMillis, submits a
 * rest notice to the gate and resets the total, without locking anything. gameStarted opens a
 * timing window, and settle or sessionEnded folds it into the total and closes it, so gameStarted
 * must be called again before more time counts.
 */
package com.dramerel.flowguard

/**
 * “累了就休息”：只看总连玩多久——玩满 [restAfterMillis]（默认 30 分钟）就提示一次，不强锁。
 *
 * 链路：游戏开始 → settle / sessionEnded 把当局并入累计 → 超阈值就 submit 一条「该休息啦」
 * → 累计归零重计下一轮。
 */
class RestReminder(private val gate: InterruptionGate) {

    /** 连玩阈值，默认 30 分钟；提醒不强锁。 */
    var restAfterMillis: Long = 30L * 60_000L

    var accumulatedMillis: Long = 0L
        private set
    private var currentGameStart: Long? = null

    fun gameStarted(now: Long = System.currentTimeMillis()) {
        // A second call while a game is already being timed keeps the earlier start.
        if (currentGameStart == null) currentGameStart = now
    }

    /**
     * 结算当前时刻到此为止的进度；达到阈值就 submit 一条休息提醒、自动重计下一轮。
     * 返回是否触发了这次提醒。
     */
    fun settle(now: Long = System.currentTimeMillis()): Boolean {
        currentGameStart?.let { accumulatedMillis += now - it; currentGameStart = null }
        if (accumulatedMillis < restAfterMillis) return false
        // Whole minutes, rounded down: 1,830,000 ms gives 30, and maxOf lifts a sub-minute total
        // to 1.
        val minutes = (accumulatedMillis / 60_000).toInt()
        gate.submit(PendingNotice.rest(maxOf(1, minutes)))
        accumulatedMillis = 0L
        return true
    }

    /** 一局落幕：把这局并入累计；达到阈值就提示休息（提示而非强锁）。 */
    fun sessionEnded(now: Long = System.currentTimeMillis()) {
        currentGameStart?.let { accumulatedMillis += now - it }
        currentGameStart = null
        if (accumulatedMillis >= restAfterMillis) {
            gate.submit(PendingNotice.rest((accumulatedMillis / 60_000).toInt()))
            accumulatedMillis = 0L
        }
    }
}
