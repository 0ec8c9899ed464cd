package com.dramerel.coachkit

/** What the beast says when coaching. */
object CoachPhrases {

    /**
     * Spaces out the characters of a point for text-to-speech,
     * e.g. "D4" -> "D 4".
     */
    fun speakable(gtp: String): String = gtp.toCharArray().joinToString(" ")

    /**
     * The point is inserted unchanged, e.g. "D4", not the spaced form from speakable.
     */
    fun suggest(gtp: String): String = "教练支招：试试下在 ${gtp}！"
}
