/*
 * Paints a fixed layout onto a new ARGB_8888 bitmap: background, rounded frame, brand line, a seal
 * square holding one character, headline, hero number and unit, an orange bar, an ellipsized
 * subline and today's date. render is the only public entry, and it calls the two helpers, each of
 * which builds its own Paint, so the object keeps no mutable state besides the formatter. Sizes
 * and some vertical positions come from ShareCardStyle, while the x coordinates and several boxes
 * are absolute pixel values. Each call allocates a fresh bitmap that the caller owns.
 */
package com.dramerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.dramerel.sharecard.ShareCardData
import com.dramerel.sharecard.ShareCardStyle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 成长喜报渲染器：用 Android Canvas 画成 1080x1440（3:4）的成长喜报图。
 *
 * 纯 Canvas、无外部渲染库。
 */
object ShareCardRenderer {
    /**
     * M and d print without leading zeros, so March prints as 3, not 03.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)

    fun render(card: ShareCardData): Bitmap {
        // At the documented 1080×1440 with 4 bytes per pixel, this is 6,220,800 bytes per render.
        val bmp = Bitmap.createBitmap(ShareCardStyle.W, ShareCardStyle.H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // 底色
        c.drawColor(ShareCardStyle.COLOR_BG.toInt())

        // 边框
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The stroke is centred on the rectangle's edge, so half of it (4px) lies outside the
            // FRAME_PAD inset.
            strokeWidth = 8f
            color = ShareCardStyle.COLOR_BORDER.toInt()
        }
        c.drawRoundRect(RectF(ShareCardStyle.FRAME_PAD, ShareCardStyle.FRAME_PAD, ShareCardStyle.W - ShareCardStyle.FRAME_PAD, ShareCardStyle.H - ShareCardStyle.FRAME_PAD), 28f, 28f, border)

        // 品牌
        drawTextCentered(c, "昊昊大师 · 成长喜报", 540f, ShareCardStyle.BRAND_Y, ShareCardStyle.BRAND_SIZE, ShareCardStyle.COLOR_GRAY.toInt(), normal = true)

        // 印章
        val sealPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ShareCardStyle.COLOR_GREEN.toInt() }
        // This is a 170px square centred on (540, 540). The character below uses a baseline of
        // 548, a little under the centre, so the glyph body sits roughly in the middle.
        c.drawRoundRect(RectF(455f, 455f, 625f, 625f), 32f, 32f, sealPaint)
        drawTextCentered(c, card.sealChar, 540f, 548f, ShareCardStyle.SEAL_CHAR_SIZE, ShareCardStyle.COLOR_WHITE.toInt(), normal = false)

        // 标题
        drawTextCentered(c, card.headline, 540f, ShareCardStyle.HEADLINE_Y, ShareCardStyle.HEADLINE_SIZE, ShareCardStyle.COLOR_INK.toInt(), normal = false)

        // 大数字
        drawTextCentered(c, card.heroValue.toString(), 540f, ShareCardStyle.HERO_Y, ShareCardStyle.HERO_SIZE, ShareCardStyle.COLOR_GREEN.toInt(), normal = false)
        drawTextCentered(c, card.heroUnit, 540f, ShareCardStyle.HERO_UNIT_Y, ShareCardStyle.HERO_UNIT_SIZE, ShareCardStyle.COLOR_GRAY.toInt(), normal = true)

        // 分隔块
        val sep = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ShareCardStyle.COLOR_ORANGE.toInt() }
        // The bar is 140×10 and centred on x=540; a corner radius of 5, which is half its height,
        // makes both ends fully round.
        c.drawRoundRect(RectF(470f, 1225f, 610f, 1235f), 5f, 5f, sep)

        // 点睛文字
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = ShareCardStyle.SUBLINE_SIZE
            color = ShareCardStyle.COLOR_GRAY.toInt()
            textAlign = Paint.Align.CENTER
        }
        // An 880px limit centred at 540 keeps the subline between x=100 and x=980.
        c.drawText(ellipsize(card.subline, sub, 880f), 540f, ShareCardStyle.SUBLINE_Y, sub)

        // 日期（左下角）
        val date = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f
            color = ShareCardStyle.COLOR_GRAY.toInt()
            alpha = 200
            textAlign = Paint.Align.LEFT
        }
        // LocalDate.now() uses the device's default time zone at render time. The y value is a
        // baseline, so the descenders fall just above the bottom edge.
        c.drawText(dateFmt.format(LocalDate.now()), 64f, 1424f, date)

        return bmp
    }

    // normal 为 true 时用常规字重，否则加粗
    private fun drawTextCentered(
        c: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, normal: Boolean,
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            textAlign = Paint.Align.CENTER
            typeface = if (normal) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
        }
        c.drawText(text, x, y, p)
    }

    // 超宽文字截断省略（防止被边框裁切）
    private fun ellipsize(text: String, p: Paint, maxWidth: Float): String {
        // Text that fits, including an empty string, is returned unchanged with no ellipsis.
        if (p.measureText(text) <= maxWidth) return text
        var end = text.length
        // This drops one character per pass and measures again with "…" added. It stops at end=1,
        // so the result is at least the first character plus "…", even if that still overflows.
        // For example, if only "ab…" fits for "abcdef", end goes from 6 to 2 and the method
        // returns "ab…".
        while (end > 1 && p.measureText(text.substring(0, end) + "…") > maxWidth) end--
        return text.substring(0, end) + "…"
    }
}
