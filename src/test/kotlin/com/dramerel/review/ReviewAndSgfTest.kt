/*
 * Checks how ReviewTurn derives its grade from the points lost, or from the two scores when no
 * loss is given, and how SgfDocument renders a record as SGF text, round-trips through JSON and
 * yields GTP move tokens.
 */
package com.dramerel.review

import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.boardkernel.GoPoint
import com.dramerel.sgf.SgfDocument
import org.junit.Assert.assertEquals
import org.junit.Test

/** How reviewed turns are graded, and the game record sent for review. */
class ReviewAndSgfTest {
    /**
     * Played "d4" against best "D4" differ only in case, yet the zero-loss case grades BRILLIANT.
     */
    private fun turn(loss: Double?, best: String? = "D4", played: String = "d4", ps: Double? = null, bs: Double? = null) =
        ReviewTurn(1, "B", played, best, ps, bs, loss)

    @Test
    fun gradesFollowThePointsLost() {
        assertEquals(ReviewGrade.BRILLIANT, turn(0.0).grade)
        assertEquals(ReviewGrade.GOOD, turn(0.0, best = "C3").grade)
        // Boundaries as asserted: below 1 point GOOD, from 1 SMALL, from 3 MISTAKE, from 8
        // BLUNDER.
        assertEquals(ReviewGrade.GOOD, turn(0.99).grade)
        assertEquals(ReviewGrade.SMALL, turn(1.0).grade)
        assertEquals(ReviewGrade.MISTAKE, turn(3.0).grade)
        assertEquals(ReviewGrade.MISTAKE, turn(7.9).grade)
        assertEquals(ReviewGrade.BLUNDER, turn(8.0).grade)
        // Without a loss the scores decide; without scores it counts as a blunder.
        assertEquals(ReviewGrade.GOOD, turn(null, ps = 2.0, bs = 2.5).grade)
        // A gap of 0.6 between played and best score is a blunder, while 0.5 grades GOOD.
        assertEquals(ReviewGrade.BLUNDER, turn(null, ps = 1.9, bs = 2.5).grade)
        assertEquals(ReviewGrade.BLUNDER, turn(null, ps = 1.0).grade)
    }

    @Test
    fun aGameRecordBecomesSgfJsonAndGtpTokens() {
        val doc = SgfDocument(boardSize = 9, setupBlack = listOf(GoPoint(2, 2)))
            .withMove(GoPlayer.BLACK, GoMove.Play(GoPoint(3, 5)))
            .withMove(GoPlayer.WHITE, GoMove.Pass)
            .withMove(GoPlayer.WHITE, GoMove.Play(GoPoint(8, 0)))
        // SGF letters take x then y from 'a': GoPoint(2, 2) is cc, (3, 5) is df, (8, 0) is ia, and
        // a pass is an empty W[].
        assertEquals(
            "(;GM[1]FF[4]SZ[9]KM[6.5]HA[0]PB[示例棋院学员]PW[AI 陪练]RE[]\nAB[cc]\n;B[df];W[];W[ia])\n",
            doc.toSGF(),
        )
        assertEquals(doc, SgfDocument.fromJson(doc.toJson()))
        // GTP counts rows from the bottom and skips I: (3, 5) on 9x9 is D(9-5)=D4, and x = 8 is J.
        assertEquals(listOf("B D4", "W PASS", "W J9"), SgfDocument.toGtpTokens(doc, 9))
        assertEquals(listOf(GoPlayer.WHITE to GoMove.Pass), doc.movePairs.subList(1, 2))
    }
}
