/*
 * Picks a Go move for one color by replaying a move list onto a board and choosing among the legal
 * points in priority order. A point that captures comes first. Next is a point that leaves every
 * own stone that was in atari with at least two liberties. Otherwise it picks a random point that
 * is not self-atari, or any legal point if none qualifies. Each trial move is played on a clone of
 * the board, and exceptions during a trial are caught. The result is a lowercase GTP coordinate or
 * "pass".
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint

/**
 * AI Port 的简单本地实现。
 *
 * 选点顺序：
 *  - 懂吃子：落子能提对方子就优先走。
 *  - 懂救子：自己被叫吃的子，找能让它们都脱离叫吃的着点。
 *  - 懂自爱：不走下完只剩一口气的"自填气"空点。
 *  - 其余在合法点里随机。
 */
class SimpleBot : AiEnginePort {

  override val displayName: String get() = "棋灵小伙伴"

  override suspend fun genMove(
    size: Int,
    komi: Double,
    handicap: Int,
    color: GoPlayer,
    visits: Int,
    moves: List<String>,
  ): String {
    // If replay rejects the move list, play continues from an empty board of the given size.
    val board = replay(size, moves) ?: GoBoard(size)
    val move = pickMove(board, color)
    // A null from pickMove means there are no legal points, so the engine answers "pass".
    return move?.let { GoBoard.gtpCoordinate(it, size).lowercase() } ?: "pass"
  }

  /** 给定当前盘面选下一个招。返回 null 表示无招可下（应 pass）。 */
  fun pickMove(board: GoBoard, me: GoPlayer): GoPoint? {
    val candidates = board.legalMoves(me)
    if (candidates.isEmpty()) return null
    val enemy = me.opponent

    // 1) 能提子 → 最高优先
    for (p in candidates) {
      // Candidates are checked in legalMoves order, so the first capturing point wins, not the one
      // that captures the most stones.
      val captured = tryCapture(board, p, me)
      if (captured.isNotEmpty()) return p
    }

    // 2) 救子：收集自己被叫吃的棋块，找能让它们脱离叫吃的着点
    val myStones = (0 until board.size).flatMap { y ->
      (0 until board.size).map { x -> GoPoint(x, y) }
    }.filter { board.stone(it) == me.raw }
    // Every stone of each own group in atari is gathered into one set, so a three-stone group
    // shows up as its three points once each, even if several of its stones matched.
    val atariGroups = myStones.filter { board.isInAtari(it) }
      .flatMap { board.group(it) }.toSet()
    if (atariGroups.isNotEmpty()) {
      for (p in candidates) {
        // A move is accepted only if it saves all endangered groups together; a point that saves
        // one of two groups in atari is skipped.
        if (rescueGain(board, p, me, atariGroups)) return p
      }
    }

    // 3) 避免自填气：下完只剩一口气 → 跳过（除非无别的可选）
    val safe = candidates.filterNot { p -> isSelfAtari(board, p, me) }
    // If every candidate is self-atari, all candidates are used so that a move is still returned.
    val pool = if (safe.isNotEmpty()) safe else candidates

    // 4) 其余随机
    return pool.random()
  }

  private fun tryCapture(board: GoBoard, p: GoPoint, me: GoPlayer): List<GoPoint> {
    val clone = board.clone()
    return try {
      // A trial play that throws counts as capturing nothing.
      clone.play(GoMove.Play(p), me).capturedStones
    } catch (_: Throwable) { emptyList() }
  }

  private fun rescueGain(board: GoBoard, p: GoPoint, me: GoPlayer, inGroup: Set<GoPoint>): Boolean {
    val clone = board.clone()
    return try {
      clone.play(GoMove.Play(p), me)
      // 这一步落地后，inGroup 中仍归 me 的子气都 ≥2 才算救出
      inGroup.filter { gp -> clone.stone(gp) == me.raw }
        .all { gp -> clone.liberties(gp).size >= 2 }
    } catch (_: Throwable) { false }
  }

  /**
   * A capturing move never counts as self-atari, even with one liberty left, because the early
   * return leaves the function. A trial play that throws counts as self-atari, so that point is
   * left out of the safe pool.
   */
  private fun isSelfAtari(board: GoBoard, p: GoPoint, me: GoPlayer): Boolean {
    val clone = board.clone()
    return try {
      val captured = clone.play(GoMove.Play(p), me).capturedStones
      if (captured.isNotEmpty()) return false
      // 落这步后自己新组的气
      clone.liberties(p).size == 1
    } catch (_: Throwable) { true }
  }

  companion object {
    /**
     * 依落子序列回放出当前盘面。
     * 每条 move 是 "B"/"W" + 空格 + GTP 坐标，或 "B"/"W" + 空格 + "pass"。
     * 返回 null 表示数据有异常（调用方只能走空盘退化）。
     */
    fun replay(size: Int, moves: List<String>): GoBoard? {
      val b = GoBoard(size)
      for (wire in moves) {
        val parts = wire.split(" ")
        // Each entry must split on single spaces into exactly two parts; "B  D4" with two spaces
        // gives three parts and null.
        if (parts.size != 2) return null
        // Any first token other than "B" is treated as white.
        val who = if (parts[0] == "B") GoPlayer.BLACK else GoPlayer.WHITE
        val coord = parts[1]
        // Matching "pass" ignores case. Failed plays are swallowed by runCatching, so an illegal
        // entry is skipped and replay continues.
        if (coord.uppercase() == "PASS") {
          // 落子失败直接忽略
          runCatching { b.play(GoMove.Pass, who) }
        } else {
          // An unparseable coordinate aborts the whole replay with null.
          val p = GoBoard.point(coord, size) ?: return null
          runCatching { b.play(GoMove.Play(p), who) }
        }
      }
      return b
    }
  }
}
