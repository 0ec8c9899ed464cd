/*
 * Works out level unlocking and progress from the store's star ratings: a level opens when every
 * lesson of the previous level has a star, or when that level has no lessons.
 */
@file:JvmName("ProgressStoreKt")

package com.dramerel.gamification

import com.dramerel.curriculum.CurriculumLevel

/** 上一级的所有课都至少拿到 1 星，这一级才解锁；第 0 级总是解锁。 */
fun ProgressStore.isLevelUnlocked(index: Int, levels: List<CurriculumLevel>): Boolean {
    if (index <= 0) return index == 0
    if (index >= levels.size) return false
    val prev = levels[index - 1]
    return prev.lessons.isEmpty() || prev.lessons.all { stars(it.id) >= 1 }
}

/** 这一级里至少拿到 1 星的课数。 */
fun ProgressStore.completedLessons(level: CurriculumLevel): Int =
    level.lessons.count { stars(it.id) >= 1 }
