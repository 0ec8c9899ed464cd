package com.dramerel.sharecard

/**
 * 可分享成就的种类。
 */
enum class ShareCardKind {
    FIRST_WIN,      // 第一次获胜
    STREAK_WIN,     // 连胜 N 局
    STUDY_STREAK,   // 连续学棋 N 天
    /**
     * The listed values mirror STAR_MILESTONES in the engine and must change with it.
     */
    STAR_MILESTONE  // 星星总数达成（10/30/60/100）
}
