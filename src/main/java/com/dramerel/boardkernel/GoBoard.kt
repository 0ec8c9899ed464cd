/*
 * Holds a Go position as a row-major integer grid (0 for empty, otherwise a player's raw value),
 * plus the side to move, ko point, capture counts and move history. play checks the turn and hands
 * stones to place, which puts the stone, removes opponent groups left without liberties, rejects
 * suicide, sets the ko point and flips the turn. isLegal runs the same tests on a temporary stone
 * and undoes it. Companion functions convert points to and from GTP-style text, and the extension
 * functions change state with no rule checks.
 */
package com.dramerel.boardkernel

class GoBoard(val size: Int) {
    /**
     * Cell (x, y) is at index y * size + x; on a 9-line board, (3, 2) is index 21.
     */
    var grid: IntArray = IntArray(size * size)
        internal set

    var turn: GoPlayer = GoPlayer.BLACK
        internal set

    /**
     * Grows only after a pass or a successful placement, so a rejected move leaves it unchanged.
     */
    val moveHistory = mutableListOf<GoMove>()

    var capturedByBlack: Int = 0
        private set
    var capturedByWhite: Int = 0
        private set

    /**
     * Cleared by every pass and every successful placement, and set again only in the single-stone
     * ko shape.
     */
    var koPoint: GoPoint? = null
        internal set

    init {
        require(size in 4..25) { "棋盘路数须在 4-25 之间" }
    }

    /**
     * Off-board gives null, so comparisons with 0 or a colour treat edges as neither empty nor
     * occupied.
     */
    fun stone(at: GoPoint): Int? {
        if (!isInBounds(at)) return null
        return grid[at.y * size + at.x]
    }

    fun isInBounds(p: GoPoint): Boolean = p.x in 0 until size && p.y in 0 until size

    fun neighbors(of: GoPoint): List<GoPoint> {
        return listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
            .map { GoPoint(of.x + it.first, of.y + it.second) }
            .filter { isInBounds(it) }
    }

    /**
     * The result set doubles as the visited set, so each stone is queued once. An empty or
     * off-board point gives an empty list.
     */
    fun group(at: GoPoint): List<GoPoint> {
        val color = stone(at) ?: return emptyList()
        if (color == 0) return emptyList()
        val result = mutableSetOf(at)
        val queue = ArrayDeque<GoPoint>()
        queue.addLast(at)
        while (queue.isNotEmpty()) {
            // removeLast makes the fill depth-first, but the order does not change the resulting
            // set.
            val current = queue.removeLast()
            for (nb in neighbors(current)) {
                if (stone(nb) == color && nb !in result) {
                    result.add(nb)
                    queue.addLast(nb)
                }
            }
        }
        return result.toList()
    }

    /**
     * A set removes liberties shared by several stones. The result is sorted by row, then column.
     */
    fun liberties(at: GoPoint): List<GoPoint> {
        val g = group(at)
        val libs = mutableSetOf<GoPoint>()
        for (p in g) {
            for (nb in neighbors(p)) {
                if (stone(nb) == 0) libs.add(nb)
            }
        }
        return libs.sortedWith(compareBy({ it.y }, { it.x }))
    }

    fun isInAtari(at: GoPoint): Boolean = liberties(at).size == 1

    /**
     * The turn is checked first, so a wrong-turn call changes nothing.
     */
    fun play(move: GoMove, by: GoPlayer): MoveOutcome {
        if (by != turn) throw GoRuleError.NotYourTurn

        return when (move) {
            is GoMove.Pass -> {
                turn = by.opponent
                koPoint = null
                moveHistory.add(GoMove.Pass)
                MoveOutcome(emptyList())
            }
            is GoMove.Play -> place(move.point, by)
        }
    }

    private fun place(p: GoPoint, player: GoPlayer): MoveOutcome {
        // Bounds, occupancy and ko all throw before the grid is written.
        if (!isInBounds(p)) throw GoRuleError.OutOfBounds
        if (stone(p) != 0) throw GoRuleError.Occupied
        if (koPoint == p) throw GoRuleError.Ko

        // The stone goes down before the capture test so that it fills the neighbouring groups'
        // last liberty.
        grid[p.y * size + p.x] = player.raw

        val captured = mutableListOf<GoPoint>()
        for (nb in neighbors(p)) {
            val nbStone = stone(nb)
            if (nbStone != player.opponent.raw) continue
            val g = group(nb)
            val hasLiberty = g.any { q ->
                neighbors(q).any { stone(it) == 0 }
            }
            if (!hasLiberty) {
                captured.addAll(g)
            }
        }

        // One opponent group touching p on two sides is added twice above, so duplicates are
        // removed before counting.
        val allCaptured = captured.distinct()
        for (p in allCaptured) {
            grid[p.y * size + p.x] = 0
        }

        if (player == GoPlayer.BLACK) {
            capturedByBlack += allCaptured.size
        } else {
            capturedByWhite += allCaptured.size
        }

        // These are computed after the removals, so the captured points count as liberties.
        val selfGroup = group(p)
        val selfLibs = liberties(p)
        if (allCaptured.isEmpty() && selfLibs.isEmpty()) {
            // With no captures nothing else has changed, so removing this stone restores the board
            // before the error.
            grid[p.y * size + p.x] = 0
            throw GoRuleError.Suicide
        }

        koPoint = null
        // A lone stone that captured one stone and now has one liberty, namely the captured point.
        // The opponent may not play there on the next move.
        if (allCaptured.size == 1 && selfGroup.size == 1 && selfLibs.size == 1) {
            koPoint = allCaptured.first()
        }

        turn = player.opponent
        moveHistory.add(GoMove.Play(p))

        return MoveOutcome(allCaptured)
    }

    /**
     * This does not check the turn. The finally block restores the cell even on the early return.
     */
    fun isLegal(p: GoPoint, forPlayer: GoPlayer): Boolean {
        if (!isInBounds(p)) return false
        if (stone(p) != 0) return false
        if (koPoint == p) return false

        val idx = p.y * size + p.x
        grid[idx] = forPlayer.raw
        try {
            var captured = false
            for (nb in neighbors(p)) {
                if (stone(nb) != forPlayer.opponent.raw) continue
                val g = group(nb)
                val hasLiberty = g.any { q -> neighbors(q).any { stone(it) == 0 } }
                if (!hasLiberty) {
                    captured = true
                    break
                }
            }
            // Captured stones stay on the board here, but a move that captures is accepted through
            // the captured flag first.
            if (!captured && liberties(p).isEmpty()) return false
            return true
        } finally {
            grid[idx] = 0
        }
    }

    fun legalMoves(forPlayer: GoPlayer): List<GoPoint> {
        val result = mutableListOf<GoPoint>()
        for (y in 0 until size) for (x in 0 until size) {
            val p = GoPoint(x, y)
            if (isLegal(p, forPlayer)) result.add(p)
        }
        return result
    }

    /**
     * The history is copied into the clone's own list, so later moves on either board do not show
     * up in the other.
     */
    fun clone(): GoBoard {
        val copy = GoBoard(size)
        copy.grid = grid.copyOf()
        copy.turn = turn
        copy.koPoint = koPoint
        copy.capturedByBlack = capturedByBlack
        copy.capturedByWhite = capturedByWhite
        copy.moveHistory.addAll(moveHistory)
        return copy
    }

    companion object {
        /**
         * The letters skip I, and rows count from the bottom. On a 19-line board, (0, 0) becomes
         * "A19".
         */
        fun gtpCoordinate(p: GoPoint, boardSize: Int): String {
            val letters = "ABCDEFGHJKLMNOPQRSTUVWXYZ"
            return "${letters[p.x]}${boardSize - p.y}"
        }

        /**
         * Matches the column letter case-insensitively and returns null for anything unparsable or
         * off the board. On a 9-line board, "c3" gives GoPoint(2, 6).
         */
        fun point(fromGtp: String, boardSize: Int): GoPoint? {
            if (fromGtp.length < 2) return null
            val letters = "ABCDEFGHJKLMNOPQRSTUVWXYZ"
            val upper = fromGtp.uppercase()
            val col = letters.indexOf(upper[0])
            if (col < 0) return null
            val rowNum = fromGtp.substring(1).toIntOrNull() ?: return null
            val row = boardSize - rowNum
            if (col !in 0 until boardSize || row !in 0 until boardSize) return null
            return GoPoint(col, row)
        }
    }
}

// 绕过规则检查直接修改棋盘状态
fun GoBoard.forcePlace(p: GoPoint, player: GoPlayer) {
    // Off-board points are ignored. Nothing is captured, and the turn, ko and history are
    // untouched.
    if (!isInBounds(p)) return
    grid[p.y * size + p.x] = player.raw
}

fun GoBoard.clearKo() {
    koPoint = null
}

fun GoBoard.setTurn(player: GoPlayer) {
    turn = player
}
