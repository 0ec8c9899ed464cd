/*
 * Checks that each CheerCopy kind, drawn as many times as it has lines, yields every one of its
 * lines with no two equal in a row, and that calls interleaved across kinds (stepping by 7 modulo
 * 4) still answer from the list that was asked.
 */
package com.dramerel.cheerkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CheerCopyTest {
    @Test
    fun eachKindCyclesThroughAllItsOwnLinesWithoutRepeatingAtOnce() {
        val kinds = listOf(
            CheerCopy.wrong to CheerCopy::wrongText,
            CheerCopy.correct to CheerCopy::correctText,
            CheerCopy.lose to CheerCopy::loseText,
            CheerCopy.win to CheerCopy::winText,
        )
        for ((lines, next) in kinds) {
            val said = List(lines.size) { next() }
            assertEquals(lines.toSet(), said.toSet())
            said.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
        }
        // Mixed calls still answer from the asked list.
        repeat(20) { i ->
            val (lines, next) = kinds[(i * 7) % kinds.size]
            assertTrue(next() in lines)
        }
    }
}
