/*
 * One singleton exception per illegal-move reason; sealed, so when-matching can be exhaustive.
 */
package com.dramerel.boardkernel

/** Reasons a move is illegal. */
sealed class GoRuleError : Exception() {
    object Occupied : GoRuleError()
    object Suicide : GoRuleError()
    object Ko : GoRuleError()
    object OutOfBounds : GoRuleError()
    object NotYourTurn : GoRuleError()
}
