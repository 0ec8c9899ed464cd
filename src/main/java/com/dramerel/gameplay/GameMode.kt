package com.dramerel.gameplay

/**
 * 对弈模式：
 *  - [FullGame]：标准规则，一局到底。
 *  - [CaptureGoal]：吃子竞速，先达到 [CaptureGoal.target] 子就收工。
 */
sealed class GameMode {
    object FullGame : GameMode()
    data class CaptureGoal(val target: Int) : GameMode()
}
