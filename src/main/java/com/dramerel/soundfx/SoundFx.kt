package com.dramerel.soundfx

/** The short sound effects, each with its raw resource. */
enum class SoundFx(val resId: Int) {
    CAPTURE(R.raw.sfx_capture),
    CORRECT(R.raw.sfx_correct),
    WRONG(R.raw.sfx_wrong),
    STAR(R.raw.sfx_star),
    WIN(R.raw.sfx_win),
}
