/*
 * Records game and lesson events in a key-value store and derives dashboard figures from them.
 * Each record call reads a stored string or counter, increments it, writes it back, then updates
 * the activity streak. The snapshot method only reads. Per-day and per-lesson counts are stored as
 * comma-joined key=count strings that are decoded and re-encoded on every write. The injected date
 * source decides which day an event is counted on and which seven days the trend covers.
 */
package com.dramerel.interestdashboard

import com.dramerel.kvstore.KeyValueStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

class InterestStatsStore(
    private val kv: KeyValueStore,
    private val now: () -> LocalDate = { LocalDate.now() },
) : InterestEventSink {

    // Its keys are dates formatted with fmt, the same format snapshot uses to look days up.
    private val dailyGamesKey = "haohao.interest.games.v1"       // "date=N,date=N"
    private val dailyLessonsKey = "haohao.interest.lessons.v1"   // "date=N,date=N"
    private val lessonCountsKey = "haohao.interest.lessonCounts.v1" // "lessonId=N,lessonId=N"
    private val winsKey = "haohao.interest.wins.v1"
    private val totalGamesKey = "haohao.interest.totalGames.v1"
    private val streakKey = "haohao.interest.streak.v1"          // 连续活跃天数
    private val lastActiveKey = "haohao.interest.lastActive.v1"
    private val fmt = DateTimeFormatter.ISO_LOCAL_DATE

    override fun recordGameEnded(win: Boolean) {
        val today = now().format(fmt)
        kv.putString(dailyGamesKey, bump(kv.getString(dailyGamesKey), today))
        kv.putInt(totalGamesKey, kv.getInt(totalGamesKey) + 1)
        if (win) kv.putInt(winsKey, kv.getInt(winsKey) + 1)
        markActive(today)
    }

    override fun recordLessonCompleted(lessonId: String) {
        val today = now().format(fmt)
        kv.putString(dailyLessonsKey, bump(kv.getString(dailyLessonsKey), today))
        kv.putString(lessonCountsKey, bump(kv.getString(lessonCountsKey), lessonId))
        markActive(today)
    }

    fun snapshot(): InterestSnapshot {
        val today = now()
        val games = decode(kv.getString(dailyGamesKey))
        val lessons = decode(kv.getString(dailyLessonsKey))
        val lessonCounts = decode(kv.getString(lessonCountsKey))
        val totalGames = kv.getInt(totalGamesKey)
        val totalWins = kv.getInt(winsKey)

        // Builds seven entries from oldest to newest, with today last; days with no records get 0.
        val dailyTrend = (6 downTo 0).map { back ->
            val date = today.minusDays(back.toLong()).format(fmt)
            DailyCount(date, games[date] ?: 0, lessons[date] ?: 0)
        }
        // A lesson counts as replayed once it has been completed at least twice. For example,
        // counts a=1, b=2, c=3 give replayCount 2 and replayRate 2/3.
        val replayed = lessonCounts.filter { it.value >= 2 }
        return InterestSnapshot(
            weekGames = dailyTrend.sumOf { it.games },
            weekLessons = dailyTrend.sumOf { it.lessons },
            replayCount = replayed.size,
            replayRate = if (lessonCounts.isEmpty()) 0.0 else replayed.size.toDouble() / lessonCounts.size,
            activeStreak = kv.getInt(streakKey),
            totalGames = totalGames,
            totalWins = totalWins,
            winRate = if (totalGames == 0) 0.0 else totalWins.toDouble() / totalGames,
            dailyTrend = dailyTrend,
            replayLeaders = replayed.entries.sortedByDescending { it.value }.map { it.key to it.value },
        )
    }

    // Decodes the string, increments one key (an absent key starts at 0) and re-encodes it. For
    // example, "a=2" bumped with "b" becomes "a=2,b=1".
    private fun bump(raw: String, key: String): String {
        val m = decode(raw).toMutableMap()
        m[key] = (m[key] ?: 0) + 1
        return encode(m)
    }

    private fun markActive(today: String) {
        val last = kv.getString(lastActiveKey)
        // Only the first event of a day changes the streak; later events on the same day return
        // here.
        if (last == today) return
        val prev = kv.getInt(streakKey)
        val consecutive = prev + 1
        // 连续 = 昨天活跃；否则重置
        val streak = if (daysBetween(last, today) == 1L) consecutive else 1
        kv.putInt(streakKey, streak)
        kv.putString(lastActiveKey, today)
    }

    private fun daysBetween(a: String, b: String): Long? {
        // Parse failures become null instead of throwing.
        return runCatching {
            ChronoUnit.DAYS.between(LocalDate.parse(a), LocalDate.parse(b))
        }.getOrNull()
    }

    // ---- 编解码（持久化走 KeyValueStore 的 String 字段） ----
    private fun decode(raw: String): Map<String, Int> {
        if (raw.isBlank()) return emptyMap()
        // Pieces without '=' are dropped, a non-numeric count reads as 0, and a repeated key keeps
        // its last value.
        return raw.split(",").filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to (v.toIntOrNull() ?: 0)
        }
    }

    private fun encode(m: Map<String, Int>): String =
        m.entries.joinToString(",") { "${it.key}=${it.value}" }
}
