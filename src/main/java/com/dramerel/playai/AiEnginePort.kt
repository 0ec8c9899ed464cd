/*
 * Contract for move engines: a suspending call turns the game settings and the full move history
 * into the next move string.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer

/**
 * AI 落子引擎端口：按棋盘大小、贴目、让子、执子颜色、访问数与完整着法序列生成下一手。
 */
interface AiEnginePort {
    suspend fun genMove(
        size: Int,
        komi: Double,
        handicap: Int,
        color: GoPlayer,
        visits: Int,
        moves: List<String>,
    ): String

    val displayName: String   // 显示名
}
