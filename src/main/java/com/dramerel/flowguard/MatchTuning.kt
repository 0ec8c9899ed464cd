package com.dramerel.flowguard

import com.dramerel.playai.AiLevel

/** 难度微调输出：等级 + visits。 */
data class MatchTuning(val level: AiLevel, val visits: Int)
