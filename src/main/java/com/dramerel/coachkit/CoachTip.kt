package com.dramerel.coachkit

/** A warm, kid-friendly strategy tip with a tiny emoji. */
data class CoachTip(val emoji: String, val text: String)
