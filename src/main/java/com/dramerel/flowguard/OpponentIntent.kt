/*
 * Fixed offsets added to effective strength in DifficultyDirector.tuning().
 */
package com.dramerel.flowguard

/** 下一局对手意图：标题 + 难度偏移。 */
enum class OpponentIntent(val title: String, val offset: Double) {
    SAME_AGAIN("再战同级", 0.0),
    STEP_UP("挑战更强", 0.5),
    EASE_OFF("轻松一局", -0.5);
}
