/*
 * Routes a move request to the primary engine, and retries with the same arguments on the fallback
 * only after a network error; any other exception from the primary passes through.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer

/**
 * 组合/转移：primary 网络失败（[AiEngineError.Network]）时通知 onFallback 并改用 fallback。
 * 其他错误（如 [AiEngineError.BadResponse]）原样透出，不走兜底。
 * fallback 也失败时抛出最初的网络错误。
 */
class FallbackEngine(
    val primary: AiEnginePort,
    val fallback: AiEnginePort,
    private val onFallback: (Throwable) -> Unit = {},
) : AiEnginePort {
    // For example, names "A" and "B" give "A · B替补".
    override val displayName get() = "${primary.displayName} · ${fallback.displayName}替补"

    override suspend fun genMove(size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>): String = try {
        primary.genMove(size, komi, handicap, color, visits, moves)
    } catch (e: AiEngineError.Network) {
        // The callback runs before the fallback is tried, so it fires even when the fallback then
        // fails.
        onFallback(e)
        try {
            fallback.genMove(size, komi, handicap, color, visits, moves)
        } catch (ignored: Exception) {
            // 兜底也失败：抛最初的网络错误
            throw e
        }
    }
}
