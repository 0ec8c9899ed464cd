package com.dramerel.gamification

/**
 * 一节课的闯关进度快照：做到第几步（[stepIndex]）、累计错了几次（[wrongAttempts]）。
 * 错得越少得星越多，所以错次数也要带着走。
 */
data class LessonCheckpoint(val stepIndex: Int, val wrongAttempts: Int)
