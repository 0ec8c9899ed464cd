package com.dramerel.puzzles

import com.dramerel.boardkernel.GoBoard
import com.dramerel.kvstore.InMemoryKeyValueStore
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.runner.RunWith

/** The difficulty ladder and the choice of the next puzzle. */
// Under Robolectric: kotlin.random and kotlinx-coroutines-test look up android.os.Build, which
// only the sandbox can load once Robolectric tests share this JVM.
@RunWith(AndroidJUnit4::class)
class PuzzleRulesTest {
    private val kv = InMemoryKeyValueStore()

    private fun puzzle(id: String, tier: Int) = Puzzle(
        id = id, tier = tier, kind = "selectPoints", boardSize = 9, black = emptyList(), white = emptyList(),
        prompt = id, answers = listOf("A1"), explain = "",
    )

    @Test
    fun streaksMoveTheLadderByHalfTiersWithinItsBounds() {
        val ladder = PuzzleLadder(kv)
        assertEquals(listOf(null, null, LadderMove.UP), List(3) { ladder.record(true) })
        assertEquals(1.5, ladder.tier.value, 0.0)
        assertEquals(2, ladder.nextTierIndex)
        assertEquals(0, ladder.correctStreak.value)
        assertNull(ladder.record(false))
        assertNull(ladder.record(true)) // a solve breaks the run of misses
        assertEquals(listOf(null, LadderMove.DOWN), List(2) { ladder.record(false) })
        assertEquals(1.0, ladder.tier.value, 0.0)

        ladder.record(true)
        val again = PuzzleLadder(kv)
        assertEquals(ladder.tier.value, again.tier.value, 0.0)
        assertEquals(1, again.correctStreak.value)
        assertEquals(ladder.window.value, again.window.value)

        val fresh = PuzzleLadder(InMemoryKeyValueStore())
        assertEquals(listOf(null, LadderMove.DOWN), List(2) { fresh.record(false) })
        assertEquals(1.0, fresh.tier.value, 0.0) // never below tier 1
    }

    @Test
    fun windowAccuracyMovesTheLadderOnceEightAreAnswered() {
        val high = PuzzleLadder(kv)
        val moves = List(8) { high.record(true) }
        // Streaks at the 3rd and 6th; the 8th fills the window with 100 % and moves it again.
        assertEquals(listOf(null, null, LadderMove.UP, null, null, LadderMove.UP, null, LadderMove.UP), moves)
        assertEquals(2.5, high.tier.value, 0.0)
        assertEquals(3, high.nextTierIndex)
        repeat(30) { high.record(true) }
        assertEquals(5.0, high.tier.value, 0.0) // never above tier 5
        assertEquals(PuzzleLadder.WINDOW_SIZE, high.window.value.size)

        // Alternating misses and solves trip no streak; 4 of 8 is below the floor.
        val low = PuzzleLadder(InMemoryKeyValueStore())
        val lowMoves = List(8) { low.record(it % 2 == 1) }
        assertEquals(List(7) { null } + LadderMove.DOWN, lowMoves)
        assertEquals(0.5, low.accuracy!!, 0.0)
    }

    @Test
    fun thePickerClampsToTheBankTiersAndSkipsExcludedPuzzles() {
        val bank = listOf(puzzle("a", 1), puzzle("b", 2), puzzle("c", 2), puzzle("d", 5))
        assertEquals("a", PuzzleCatalog.puzzle(0, emptyList(), bank)!!.id)
        assertEquals("d", PuzzleCatalog.puzzle(9, emptyList(), bank)!!.id)
        assertEquals("d", PuzzleCatalog.puzzle(4, emptyList(), bank)!!.id) // nearest tier
        assertTrue(PuzzleCatalog.puzzle(3, emptyList(), bank)!!.id in setOf("b", "c"))
        assertEquals("c", PuzzleCatalog.puzzle(2, listOf("b"), bank)!!.id)
        assertEquals("a", PuzzleCatalog.puzzle(2, listOf("b", "c", "d"), bank)!!.id) // tier 2 used up
        assertTrue(PuzzleCatalog.puzzle(2, bank.map { it.id }, bank) != null) // all played: start over
        assertNull(PuzzleCatalog.puzzle(2, emptyList(), emptyList()))
    }

    @Test
    fun aSessionRecordsFirstTrySolvesAndAvoidsTheLastSixPuzzles() {
        val ladder = PuzzleLadder(kv)
        val vm = PuzzleSessionViewModel(List(7) { puzzle("p$it", 1) }, ladder, TestScope())
        val a1 = GoBoard.point("A1", 9)!!
        vm.tap(a1)
        assertEquals(1, vm.solvedCount.value)
        assertEquals(1, ladder.correctStreak.value)

        val seen = mutableListOf(vm.current.value.id)
        repeat(6) { vm.nextPuzzle(); seen += vm.current.value.id }
        assertEquals(7, seen.toSet().size)
        vm.nextPuzzle() // only the first is older than the last six
        assertEquals(seen.first(), vm.current.value.id)

        vm.tap(GoBoard.point("B2", 9)!!)
        vm.tap(GoBoard.point("C3", 9)!!)
        assertEquals(a1, vm.visualHintPoint)
        vm.tap(a1) // solved after misses: recorded as a miss
        assertEquals(2, vm.solvedCount.value)
        assertEquals(0, ladder.correctStreak.value)
        assertEquals(1, ladder.wrongStreak.value)
    }
}
