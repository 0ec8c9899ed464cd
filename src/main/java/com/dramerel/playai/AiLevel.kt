/*
 * Difficulty levels, each with a display title, looked up by a 1-based number.
 */
package com.dramerel.playai

/** 对弈难度档位。 */
enum class AiLevel(val title: String) {
    LITTLE_HELPER("棋灵小伙伴（离线）"),
    KATA_EASY("山谷小狐（很温柔）"),
    KATA_MEDIUM("溪流灵鹿"),
    KATA_STRONG("云顶灵鹤"),
    KATA_MASTER("昊昊大师（全力）");

    companion object {
        /**
         * For example, 2 gives KATA_EASY, while 0 or 6 give LITTLE_HELPER.
         */
        fun fromOrdinalValue(v: Int): AiLevel = entries.firstOrNull { it.ordinal + 1 == v } ?: LITTLE_HELPER
    }
}
