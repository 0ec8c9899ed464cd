/*
 * Turns a board player and move into three plain integers for serialization and back again. The
 * secondary constructor encodes, and toPair decodes.
 */
package com.dramerel.sgf

import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import kotlinx.serialization.Serializable

/**
 * 一手棋的可序列化记录。
 * p=1 黑，其余为白；pass 用 x=-1 表示（x<0 即 pass）。
 */
@Serializable
data class SgfMoveRecord(
    val p: Int,
    val x: Int,
    val y: Int
) {
    val toPair: Pair<GoPlayer, GoMove>
        get() = (if (p == 1) GoPlayer.BLACK else GoPlayer.WHITE) to decodeMove()

    private fun decodeMove(): GoMove = if (x < 0) GoMove.Pass else GoMove.Play(GoPoint(x, y))

    /**
     * A pass stores x = -1 and y = -1. decodeMove turns it back into Pass because it only checks x
     * < 0.
     */
    constructor(player: GoPlayer, move: GoMove) : this(
        p = player.raw,
        x = (move as? GoMove.Play)?.point?.x ?: -1,
        y = (move as? GoMove.Play)?.point?.y ?: -1
    )
}
