package com.dramerel.app

import com.dramerel.boardkernel.GoPlayer
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.playai.AiLevel

/** Configuration for one game. */
data class GameSetup(
    var boardSize: Int = 9,
    var humanColor: GoPlayer = GoPlayer.BLACK,
    var captureTarget: Int = 3,
    var level: AiLevel = AiLevel.LITTLE_HELPER,
    var intent: OpponentIntent = OpponentIntent.SAME_AGAIN,
)
