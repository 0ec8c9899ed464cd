package com.dramerel.sharecard

/** 分享海报的内容。 */
data class ShareCardData(
    val kind: ShareCardKind,
    val sealChar: String,        // 印章字：勝 / 連 / 恒 / 星
    val headline: String,        // 大标题：如「连胜 5 局」
    val heroValue: Int,          // 大数字：如 5
    val heroUnit: String,        // 大数字单位：如 局连胜
    val subline: String,         // 一句话金句
    val lessonTitle: String?     // 关卡标题（可空）
)
