package com.dramerel.interestdashboard

/**
 * 趣味统计写入口。
 */
interface InterestEventSink {
    /** 记录一局对弈结束（win = 用户胜）。*/
    fun recordGameEnded(win: Boolean)

    /** 记录完成一堂课（lessonId → 重玩次数累加）。*/
    fun recordLessonCompleted(lessonId: String)
}
