/*
 * Holds one day's game and lesson totals, keyed by date string.
 */
package com.dramerel.interestdashboard

data class DailyCount(val date: String, val games: Int, val lessons: Int)
