package com.dramerel.puzzles

/**
 * A step on the difficulty ladder, with the toast message shown for it.
 */
enum class LadderMove(val toast: String) {
    /** Move up to a harder problem. */
    UP("题目升级啦！你变强了 🔺"),
    /** Step down to an easier problem. */
    DOWN("帮你调简单一点，稳住就能赢 💪"),
}
