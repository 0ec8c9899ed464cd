package com.dramerel.review

import java.util.Locale

// Grades a move by the points lost against the best move; without a loss value the raw scores are compared.
val ReviewTurn.grade: ReviewGrade
    get() {
        val loss = lossPoints
        if (loss == null) {
            val ps = playedScore
            val bs = bestScore
            // A missing score always grades BLUNDER; GOOD allows played up to 0.5 below best.
            return if (ps != null && bs != null && ps >= bs - 0.5) ReviewGrade.GOOD else ReviewGrade.BLUNDER
        }
        // Matching best, ignoring case, with loss under 0.05 outranks the bands.
        if (loss < 0.05 && best != null && best.uppercase(Locale.ROOT) == played.uppercase(Locale.ROOT)) return ReviewGrade.BRILLIANT
        return when {
            loss < 1.0 -> ReviewGrade.GOOD
            loss < 3.0 -> ReviewGrade.SMALL
            loss < 8.0 -> ReviewGrade.MISTAKE
            else -> ReviewGrade.BLUNDER
        }
    }
