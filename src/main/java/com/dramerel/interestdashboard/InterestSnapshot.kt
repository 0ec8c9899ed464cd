/*
 * Bundles the dashboard figures computed in one read: seven-day totals and trend, lesson replay
 * counts and rate, streak, and overall win rate.
 */
package com.dramerel.interestdashboard

data class InterestSnapshot(
    val weekGames: Int,
    val weekLessons: Int,
    val replayCount: Int,          // 重玩过的不同课程数（学 ≥2 次）
    val replayRate: Double,        // 重玩过的课 / 学过的课
    val activeStreak: Int,         // 连续活跃天数
    val totalGames: Int,
    val totalWins: Int,
    val winRate: Double,
    val dailyTrend: List<DailyCount>,   // 最近 7 天
    val replayLeaders: List<Pair<String, Int>>, // 重玩过的课程（按次数降序）
)
