package com.dramerel.app

import com.dramerel.cheerkit.CheerCopy

/** Bridges [CheerCopy]'s encouraging lines into the app's screens. */
internal object CheerKitBridge {
    /** Line shown after a wrong move. */
    fun wrongText(): String = CheerCopy.wrongText()

    /** Celebrate a solve. */
    fun correctText(): String = CheerCopy.correctText()
}
