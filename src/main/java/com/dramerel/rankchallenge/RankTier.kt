/*
 * Defines the fixed rank ladder, ordered by id with rising minPoints. RankStore depends on that
 * ascending order.
 */
package com.dramerel.rankchallenge

data class RankTier(val id: Int, val name: String, val minPoints: Int) {
    companion object {
        /**
         * The first entry starts at 0, so every non-negative score has a tier.
         */
        val ladder: List<RankTier> = listOf(
            RankTier(0, "入门生", 0),
            RankTier(1, "12级", 15),
            RankTier(2, "11级", 35),
            RankTier(3, "10级", 60),
            RankTier(4, "9级", 95),
            RankTier(5, "8级", 135),
            RankTier(6, "7级", 180),
            RankTier(7, "6级", 235),
            RankTier(8, "5级", 295),
            RankTier(9, "4级", 360),
            RankTier(10, "3级", 430),
            RankTier(11, "2级", 505),
            RankTier(12, "1级", 585),
            RankTier(13, "初段", 670),
            RankTier(14, "二段", 760),
            RankTier(15, "三段", 860),
        )
    }
}
