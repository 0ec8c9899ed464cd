/*
 * Game states: the human's turn, the agent computing, or a result (human win, AI win, draw), where
 * only the two wins carry text.
 */
package com.dramerel.gameplay

/** 对局阶段。 */
sealed class GamePhase {
    /** 对局中，轮到人落子。 */
    object Playing : GamePhase()
    /** 智能体计算中。 */
    object Thinking : GamePhase()

    /** 人赢了。 */
    data class HumanWon(val text: String) : GamePhase()
    /** 人输了。 */
    data class AiWon(val text: String) : GamePhase() {
        override fun toString(): String = text
    }
    /** 平局。 */
    object Draw : GamePhase()
}
