/*
 * The two sides, each with its grid value, opponent and display name.
 */
package com.dramerel.boardkernel

enum class GoPlayer(val raw: Int) {
    BLACK(1),
    WHITE(2);

    val opponent: GoPlayer get() = if (this == BLACK) WHITE else BLACK
    val cname: String get() = if (this == BLACK) "黑棋" else "白棋"
}
