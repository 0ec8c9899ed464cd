/*
 * Decides, after each game or finished lesson, whether the player has just reached a milestone
 * worth a share poster, and builds that poster's content. All state lives in the injected store
 * under three keys: a rolling W/L journal, a comma-joined list of milestone keys already awarded,
 * and the highest star milestone awarded so far. Each call returns at most one card, and an
 * awarded milestone key never fires again.
 */
package com.dramerel.sharecard

import com.dramerel.kvstore.KeyValueStore

/**
 * 判定哪一刻值得生成分享海报；状态存于调用方传入的 [KeyValueStore]。
 */
class ShareCardEngine(private val kv: KeyValueStore) {

    private val gamesKey = "haohao.sharecard.games.v1"
    private val achievedKey = "haohao.sharecard.achieved.v1"
    private val starsCeilKey = "haohao.sharecard.starsCeil.v1"
    /**
     * Twelve results are enough to detect the largest win-streak milestone, which is 10.
     */
    private val maxJournal = 12

    /**
     * 对局结束时评估。[win] 本局胜负；[totalWinsAfter] 含本局在内的历史胜局数。
     * 命中里程碑返回 [ShareCardData]，否则 null。
     */
    fun onGameEnded(win: Boolean, totalWinsAfter: Int): ShareCardData? {
        // The result is logged before the win check, so a loss still breaks the streak in the
        // journal.
        pushGame(win)
        if (!win) return null

        // 第一次战胜
        if (totalWinsAfter == 1 && !achieved("first_win")) {
            markAchieved("first_win")
            return ShareCardData(
                kind = ShareCardKind.FIRST_WIN,
                sealChar = "勝",
                headline = "第一局胜利",
                heroValue = 1,
                heroUnit = "战胜棋灵兽",
                subline = "黑白世界里，从此多了一个小棋手",
                lessonTitle = null
            )
        }

        // The streak is read from the journal just updated, so it includes this win. For example,
        // LWWW gives 3, which is a milestone.
        val streak = currentStreak()
        if (streak in STREAK_WIN_MILESTONES) {
            val k = "streak_win_$streak"
            // Each streak length has its own key, so reaching 3 again after a break awards
            // nothing.
            if (!achieved(k)) {
                markAchieved(k)
                return ShareCardData(
                    kind = ShareCardKind.STREAK_WIN,
                    sealChar = "連",
                    headline = "连胜 $streak 局",
                    heroValue = streak,
                    heroUnit = "局连胜",
                    subline = "越战越勇，棋力正在悄悄长大",
                    lessonTitle = null
                )
            }
        }
        return null
    }

    /**
     * 每闯过一个关卡时评估。[totalStarsAfter] 是闯关后的星星总数；
     * [activeStreakAfter] 是闯关后的连续学棋天数。
     * [lessonTitle] 仅作文案素材，不参与判定。命中返回 [ShareCardData]，否则 null。
     */
    fun onLessonCompleted(
        lessonTitle: String?,
        totalStarsAfter: Int,
        activeStreakAfter: Int
    ): ShareCardData? {
        // 连续学棋里程碑
        val dayKey = "study_streak_$activeStreakAfter"
        // The study-streak milestone is checked first. If it fires, a star milestone reached on
        // the same call is left for a later call.
        if (activeStreakAfter in STUDY_STREAK_MILESTONES && !achieved(dayKey)) {
            markAchieved(dayKey)
            return ShareCardData(
                kind = ShareCardKind.STUDY_STREAK,
                sealChar = "恒",
                headline = "连续学棋 $activeStreakAfter 天",
                heroValue = activeStreakAfter,
                heroUnit = "天坚持",
                subline = "每天一小步，围棋大进步",
                lessonTitle = lessonTitle
            )
        }

        // 星星总数达成（只取最低的新越过里程碑，一次只发一张）
        val ceil = kv.getInt(starsCeilKey)
        // Picks the lowest milestone above the stored ceiling that the total reaches. With ceiling
        // 0 and 65 stars this is 10, then 30 on the next call.
        val milestone = STAR_MILESTONES.firstOrNull { it > ceil && it <= totalStarsAfter }
        if (milestone != null) {
            kv.putInt(starsCeilKey, milestone)
            val quote = lessonTitle ?: "闯关路上，星光越来越亮"
            return ShareCardData(
                kind = ShareCardKind.STAR_MILESTONE,
                sealChar = "星",
                headline = "集齐 $milestone 颗星星",
                heroValue = milestone,
                heroUnit = "颗星星",
                subline = "刚学会：$quote",
                lessonTitle = lessonTitle
            )
        }
        return null
    }

    // --- 本地流水（最近对局 W/L），判定连胜用 ---

    private fun pushGame(win: Boolean) {
        val updated = (readJournal() + if (win) "W" else "L").takeLast(maxJournal)
        kv.putString(gamesKey, updated)
    }

    /** 从最近往回数的连胜局数；打破即归零。 */
    fun currentStreak(): Int {
        var streak = 0
        // Walks the journal from newest to oldest and stops at the first L. For example, WLWW
        // gives 2.
        for (c in readJournal().reversed()) {
            if (c == 'W') streak++ else break
        }
        return streak
    }

    private fun readJournal(): String = kv.getString(gamesKey)

    /**
     * The list is split before matching, so only exact keys count and streak_win_3 never matches
     * inside streak_win_30.
     */
    private fun achieved(key: String): Boolean =
        kv.getString(achievedKey).split(",").contains(key)

    private fun markAchieved(key: String) {
        val old = kv.getString(achievedKey)
        kv.putString(achievedKey, if (old.isBlank()) key else "$old,$key")
    }

    companion object {
        val STREAK_WIN_MILESTONES = listOf(3, 5, 10)
        val STUDY_STREAK_MILESTONES = listOf(3, 7, 14, 30)
        val STAR_MILESTONES = listOf(10, 30, 60, 100)
    }
}
