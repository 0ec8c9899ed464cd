/*
 * Holds fixed kid-friendly Go tips for the opening and mid-game, returning one at random per call.
 */
package com.dramerel.coachkit

/** Bite-size strategy tips for kids (围棋入门启蒙). Simple words, zero shame. */
object CoachTips {

    val opening = listOf(
        CoachTip("🛋️", "先占角！角落就像家里的沙发，坐着最舒服——用最少的棋子就能围住地盘。"),
        CoachTip("🤝", "棋子手拉手连在一起，气就变多，不容易被吃掉。别让它们孤零零的。"),
        CoachTip("🌱", "别把棋子都挤在一堆，要像撒种子一样，一颗一颗分开占地方。"),
        CoachTip("👀", "下每一步之前，先看看对方哪颗子只剩一口气——那就是你的小零食！"),
    )

    val midGame = listOf(
        CoachTip("🦊", "打吃之前想一想：对方逃得掉吗？逃不掉再吃，别白追。"),
        CoachTip("🏃", "自己的棋子只剩一口气时，要赶紧跑！长出头来就安全了。"),
        CoachTip("🪤", "想吃子？先把它的逃跑路口一个个堵住，再关门。"),
        CoachTip("🧱", "防守也很酷：把自己的棋下结实了，对方就没法欺负你。"),
    )

    /**
     * Uniform pick via Kotlin's default Random, so the same tip can come up twice in a row.
     */
    fun openingTip(): CoachTip = opening.random()
    fun midGameTip(): CoachTip = midGame.random()
}
