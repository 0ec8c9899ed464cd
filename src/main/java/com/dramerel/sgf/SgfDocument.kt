/*
 * Holds a Go game record: board size, komi, handicap, setup stones and moves. withMove returns a
 * copy with one move appended, leaving the original unchanged. The record round-trips through
 * kotlinx JSON and renders as GTP tokens or SGF text, and saveTo writes that SGF text to a file.
 * toGtpTokens reads moves through movePairs, while toSGF reads each record's p, x and y fields
 * directly.
 */
package com.dramerel.sgf

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// ── SGF 棋谱文档模型 ─────────────────────────────────────────
// 支持导出 SGF（Smart Game Format）棋谱，以及 JSON 序列化与反序列化。

@Serializable
data class SgfDocument(
    val boardSize: Int,
    val komi: Double = 6.5,
    val handicap: Int = 0,
    val setupBlack: List<GoPoint> = emptyList(),
    val setupWhite: List<GoPoint> = emptyList(),
    val moves: List<SgfMoveRecord> = emptyList(),
) {
    /** 转 GoMove 序列。 */
    val movePairs: List<Pair<GoPlayer, GoMove>> get() = moves.map { it.toPair }

    /**
     * 追加一手棋，返回新的 SgfDocument。
     */
    fun withMove(player: GoPlayer, move: GoMove): SgfDocument =
        copy(moves = moves + SgfMoveRecord(player, move))

    // 序列化为 JSON 字符串
    fun toJson(): String = Json.encodeToString(serializer(), this)

    companion object {
        // 从 JSON 字符串反序列化
        fun fromJson(text: String): SgfDocument = Json.decodeFromString(serializer(), text)

        // 将棋谱转换为 GTP 坐标 token 列表
        fun toGtpTokens(sgf: SgfDocument, boardSize: Int): List<String> {
            // Coordinates come from the boardSize argument, not sgf.boardSize, so the two can
            // differ.
            return sgf.movePairs.map { (player, move) ->
                val color = if (player == GoPlayer.BLACK) "B" else "W"
                when (move) {
                    is GoMove.Pass -> "$color PASS"
                    is GoMove.Play -> "$color ${GoBoard.gtpCoordinate(move.point, boardSize)}"
                }
            }
        }
    }

    // 将 GoPoint(x,y) 转为 SGF 坐标（从 a 开始的字母）
    private fun sgfCoord(p: GoPoint): String {
        val cols = "abcdefghijklmnopqrstuvwxyz"
        // Each axis maps to one letter, so GoPoint(2, 3) gives "cd". An index outside 0..25 throws
        // StringIndexOutOfBoundsException.
        return "${cols[p.x]}${cols[p.y]}"
    }

    /** 生成标准 SGF 格式字符串。 */
    fun toSGF(): String {
        val sb = StringBuilder()
        // 根节点
        sb.append("(;GM[1]FF[4]SZ[$boardSize]KM[$komi]HA[$handicap]")
        sb.append("PB[示例棋院学员]PW[AI 陪练]RE[]\n")

        // 初始布子
        if (setupBlack.isNotEmpty()) {
            sb.append("AB").append(setupBlack.joinToString("") { "[${sgfCoord(it)}]" }).append("\n")
        }
        if (setupWhite.isNotEmpty()) {
            sb.append("AW").append(setupWhite.joinToString("") { "[${sgfCoord(it)}]" }).append("\n")
        }

        // 落子序列
        for (record in moves) {
            // Only p == 1 is black; every other value is written as W.
            val color = if (record.p == 1) "B" else "W"
            // A negative x marks a pass and is written as empty brackets; y is not read.
            if (record.x < 0) {
                // 虚手（PASS）
                sb.append(";${color}[]")
            } else {
                sb.append(";${color}[${sgfCoord(GoPoint(record.x, record.y))}]")
            }
        }

        // Closes the game tree that the root node opened with "(;".
        sb.append(")\n")
        return sb.toString()
    }

    /** 保存到文件。 */
    fun saveTo(dir: File, fileName: String): File {
        val file = File(dir, fileName)
        // writeText replaces any existing file and throws if dir does not exist.
        file.writeText(toSGF())
        return file
    }
}
