package com.dramerel.sharecard

/**
 * ShareCard · style —— 海报的视觉常量。
 *
 * 颜色为 ARGB（0xAARRGGBB）的 Long 值。
 * 几何单位为「海报空间」像素（1080×1440）。
 */
object ShareCardStyle {

    // —— 海报尺寸（竖版 3:4）——
    const val W = 1080
    /**
     * 1080 by 1440 is the 3:4 ratio; all geometry below is in this space.
     */
    const val H = 1440

    // —— 色板 ——
    const val COLOR_BG = 0xFFF7F3E7L       // 暖米底
    const val COLOR_INK = 0xFF38290FL      // 主字
    const val COLOR_ORANGE = 0xFFFF8C26L   // 橙色主题色
    const val COLOR_GRAY = 0xFF8A7A68L     // 副字
    const val COLOR_WHITE = 0xFFFFFFFFL    // 白
    const val COLOR_GREEN = 0xFF2A7352L    // 绿
    /**
     * Alpha 0x66 gives the border's translucency over COLOR_GREEN's RGB.
     */
    const val COLOR_BORDER = 0x662A7352L   // 外边框（半透绿）

    // —— 几何（竖版 1080×1440 海报空间）——
    const val FRAME_PAD = 56f     // 外框内缩
    /**
     * Centres at 540 with diameter 170, so the seal spans y 455 to 625 and clears HEADLINE_Y 760.
     */
    const val SEAL_CY = 540f      // 印章圆心 y
    const val SEAL_SIZE = 170f    // 印章直径
    const val SEAL_CHAR_SIZE = 118f
    const val HEADLINE_Y = 760f
    const val HEADLINE_SIZE = 92f
    /**
     * Hero spans to unit at 1148, leaving space above the divider at 1230.
     */
    const val HERO_Y = 1010f      // 大数字
    const val HERO_SIZE = 210f
    const val HERO_UNIT_Y = 1148f
    const val HERO_UNIT_SIZE = 50f
    const val DIVIDER_Y = 1230f   // 分隔线
    const val SUBLINE_Y = 1340f   // 金句
    const val SUBLINE_SIZE = 42f
    const val BRAND_Y = 176f      // 品牌带
    const val BRAND_SIZE = 46f
}
