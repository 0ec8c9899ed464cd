package com.dramerel.famousgames

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.boardkernel.forcePlace
import com.dramerel.boardkernel.setTurn

/**
 * 把一局名局逐手重放，保存每手（含第 0 手）的盘面。
 *
 * 设计要点：
 *  - 让盘面 `turn` 等于该手的落子方再调 `play`，由规则判断合法性；非法或坐标无法解析的记到 [failedMoves]。
 *  - PASS 走 `play(GoMove.Pass, ...)`，其结果不计入 [failedMoves]。
 *  - 第 0 手 = setup 阶段的 AB/AW 落子。
 */
class FamousGameReplay(val game: FamousGame) {

    /** 回放失败的手在 moves 列表中的下标（从 0 开始）。 */
    val failedMoves: MutableList<Int> = mutableListOf()

    /** 长度 = moves.size + 1：index 0 是 setup 盘面，index i 是第 i 手落完后。 */
    val snapshots: List<GoBoard>

    /** 对应 snapshots[i] 的最后一手落子（setup 阶段、PASS 或失败的手为 null）。 */
    val lastMoves: List<GoPoint?>

    init {
        val b = GoBoard(game.boardSize)
        // setup
        for (s in game.setupBlack) GoBoard.point(s, game.boardSize)?.let { b.forcePlace(it, GoPlayer.BLACK) }
        for (s in game.setupWhite) GoBoard.point(s, game.boardSize)?.let { b.forcePlace(it, GoPlayer.WHITE) }

        // Each snapshot is a clone, because b keeps changing; snaps and last always grow together,
        // one entry per move.
        val snaps = mutableListOf(b.clone())
        val last = mutableListOf<GoPoint?>(null)
        game.moves.forEachIndexed { idx, m ->
            val player = if (m.player == "W") GoPlayer.WHITE else GoPlayer.BLACK
            // The turn is set to this move's player first, so consecutive moves by one side or
            // handicap openings do not fail play.
            b.setTurn(player)
            val coord = m.coord.uppercase()
            if (coord == "PASS") {
                // A failing pass is ignored and never recorded in failedMoves; its snapshot is the
                // board as it was before the pass.
                runCatching { b.play(GoMove.Pass, player) }
                last += null
            } else {
                val p = GoBoard.point(m.coord, game.boardSize)
                // A move whose coord cannot be parsed or whose play throws leaves the board
                // unchanged and is recorded in failedMoves, so later moves are still replayed on
                // the last good position.
                if (p != null && runCatching { b.play(GoMove.Play(p), player) }.isSuccess) {
                    last += p
                } else {
                    failedMoves += idx
                    last += null
                }
            }
            snaps += b.clone()
        }
        snapshots = snaps
        lastMoves = last
    }

    /** 返回第 [at] 手落完后的盘面快照；at 越界时夹到两端。 */
    fun board(at: Int): GoBoard = snapshots[at.coerceAtMost(snapshots.size - 1).coerceAtLeast(0)]

    /** 总手数+1（index 0 是 setup 盘面）。 */
    val count: Int get() = snapshots.size

    /** 第 [at] 手落完后的最后一手落子点；setup 阶段、PASS、失败的手或越界返回 null。 */
    fun lastMove(at: Int): GoPoint? = if (at < 1 || at >= lastMoves.size) null else lastMoves[at]

    /** 第 [at] 手的解说；at=0 / 越界返回 null。 */
    fun commentary(at: Int): String? = if (at < 1 || at > game.moves.size) null else game.moves[at - 1].comment
}
