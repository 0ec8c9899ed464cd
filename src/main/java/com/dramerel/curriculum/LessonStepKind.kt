package com.dramerel.curriculum

/** Kinds of guided lesson steps, keyed by their raw name. */
enum class LessonStepKind(val raw: String) {
    SELECT_POINTS("selectPoints"),
    PLAY_MOVE("playMove");

    companion object {
        /**
         * Returns null for an unknown or differently cased name instead of throwing.
         */
        fun from(raw: String): LessonStepKind? = entries.firstOrNull { it.raw == raw }
    }
}
