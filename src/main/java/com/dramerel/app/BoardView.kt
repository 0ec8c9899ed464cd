/*
 * Renders a square Go board on a Compose Canvas and maps taps back to board points. The canvas is
 * split into n equal cells whose centres are the intersections, and the local center() turns a
 * point into pixels for every layer. Layers are drawn in a fixed order: grid, star points, stones,
 * capture flashes, found dots, last-move mark, then the two hint rings. Each later layer paints
 * over the earlier ones. Tap handling recomputes the cell size from the measured width, so drawing
 * and hit-testing agree at any size.
 */
package com.dramerel.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint

private val woodColor = Color(0xFFE9C27D)
private val lineColor = Color(0xFF5A4122)
private val hintBlue = Color(0xFF3D7BE0)
private val captureRed = Color(0xFFE0453D)

/**
 * Draws [board]: grid, star points, stones, the last-move mark, the coach's [hintPoint] (blue
 * ring), [foundPoints] (green dots), the [visualHintPoint] ring and flashing [flashCaptures].
 * A tap is turned into the [GoPoint] under it and handed to [onTap].
 */
@Composable
fun BoardView(
    board: GoBoard,
    lastMove: GoPoint?,
    modifier: Modifier = Modifier,
    hintPoint: GoPoint? = null,
    foundPoints: Set<GoPoint> = emptySet(),
    visualHintPoint: GoPoint? = null,
    flashCaptures: List<GoPoint> = emptyList(),
    onTap: (GoPoint) -> Unit,
) {
    val n = board.size
    Canvas(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(woodColor, RoundedCornerShape(8.dp))
            .semantics { contentDescription = "棋盘" }
            .pointerInput(board, onTap) {
                // The gesture block restarts whenever board or onTap changes, so it never keeps a
                // stale size or callback. Example: a 900 px wide 9×9 board has 100 px cells, and a
                // tap at (250, 480) truncates to point (2, 4).
                detectTapGestures { offset ->
                    val cell = size.width.toFloat() / n
                    val p = GoPoint((offset.x / cell).toInt(), (offset.y / cell).toInt())
                    // A tap on the far edge can give index n; for example x = 900 on that board
                    // gives 9. isInBounds rejects such a point, so onTap only sees real points.
                    if (board.isInBounds(p)) onTap(p)
                }
            },
    ) {
        val cell = size.width / n
        fun center(p: GoPoint) = Offset((p.x + 0.5f) * cell, (p.y + 0.5f) * cell)
        // Lines start and end at the centres of the outer cells, half a cell inside the canvas
        // edge.
        val first = cell / 2
        val last = size.width - cell / 2
        for (i in 0 until n) {
            val at = (i + 0.5f) * cell
            drawLine(lineColor, Offset(first, at), Offset(last, at), strokeWidth = 1.5f)
            drawLine(lineColor, Offset(at, first), Offset(at, last), strokeWidth = 1.5f)
        }
        // Star points: the four corner points and, on odd boards of 9 and more, the centre.
        val stars = when (n) {
            19 -> listOf(3, 9, 15)
            13 -> listOf(3, 9)
            9 -> listOf(2, 6)
            else -> emptyList()
        }
        for (x in stars) for (y in stars) drawCircle(lineColor, cell * 0.1f, center(GoPoint(x, y)))
        // The centre is n / 2 in integer division, so 13 gives 6 and 9 gives 4.
        if (n >= 9 && n % 2 == 1) drawCircle(lineColor, cell * 0.1f, center(GoPoint(n / 2, n / 2)))
        for (y in 0 until n) for (x in 0 until n) {
            val p = GoPoint(x, y)
            val c = center(p)
            // Only the two player values draw anything, and any other stone value leaves the point
            // empty. The white stone gets an outline so it shows against the wood.
            when (board.stone(p)) {
                GoPlayer.BLACK.raw -> drawCircle(Color(0xFF1E1E1E), cell * 0.46f, c)
                GoPlayer.WHITE.raw -> {
                    drawCircle(Color.White, cell * 0.46f, c)
                    drawCircle(lineColor, cell * 0.46f, c, style = Stroke(1.5f))
                }
            }
        }
        for (p in flashCaptures) drawCircle(captureRed.copy(alpha = 0.55f), cell * 0.42f, center(p))
        for (p in foundPoints) drawCircle(boardGreen, cell * 0.22f, center(p))
        // The mark is white on a black stone and orange otherwise, including when the point is
        // empty.
        lastMove?.let {
            val onBlack = board.stone(it) == GoPlayer.BLACK.raw
            drawCircle(if (onBlack) Color.White else accentOrange, cell * 0.14f, center(it))
        }
        hintPoint?.let { drawCircle(hintBlue, cell * 0.4f, center(it), style = Stroke(cell * 0.08f)) }
        visualHintPoint?.let { drawCircle(accentOrange, cell * 0.44f, center(it), style = Stroke(cell * 0.1f)) }
    }
}
