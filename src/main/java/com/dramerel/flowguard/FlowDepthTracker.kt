/*
 * Measures focused play time from timestamps. begin() opens a segment. heartbeat() extends it, or
 * after a gap longer than idleThresholdMillis it closes the segment and opens a new one. end()
 * closes the last segment. Each closed segment is compared with today's best duration, which is
 * kept in a StateFlow and also in the key-value store together with the local date it belongs to.
 * When the date changes, the best resets to zero.
 */
package com.dramerel.flowguard

import com.dramerel.kvstore.KeyValueStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.max
import kotlin.math.min

/**
 * 今日专注时段：对局中的心跳两拍间距 ≤ idleThreshold 计入同一专注段，
 * 超阈则收旧段、开新段。记录当天最长一段（秒），跨日清零。
 */
class FlowDepthTracker(private val kv: KeyValueStore) {

    private val dayKey = "haohao.flow.depthDay.v1"
    private val bestKey = "haohao.flow.depthBest.v1"
    /**
     * The date is formatted in the default time zone, so the day boundary is local midnight.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /** 超过此时长无心跳即视为中断。 */
    var idleThresholdMillis: Long = 90_000L

    private val _todayBestSeconds = MutableStateFlow(0)
    val todayBestSeconds: StateFlow<Int> = _todayBestSeconds

    var segmentStart: Long? = null
        private set
    var lastBeat: Long? = null
        private set

    init {
        // 启动时若记录日期为今天，读回今日最佳。
        if (kv.getString(dayKey) == fmt.format(Date())) _todayBestSeconds.value = kv.getInt(bestKey).coerceAtLeast(0)
    }

    private fun now(): Long = System.currentTimeMillis()

    /** 开第一段（已有段时不动）。 */
    fun begin(now: Long = now()) {
        rollDayIfNeeded()
        if (segmentStart == null) { segmentStart = now; lastBeat = now }
    }

    /** 心跳拍：连续接段；断档（> idleThreshold）先收旧段再开新段。 */
    fun heartbeat(now: Long = now()) {
        rollDayIfNeeded()
        if (segmentStart == null) return
        val last = lastBeat
        // With a 90 s threshold and beats at 0, 60 s and 200 s, the 140 s gap closes a 60 s
        // segment that ends at the last beat, and a new segment starts at 200 s.
        if (last != null && now - last > idleThresholdMillis) {
            closeSegment(last)
            segmentStart = now
        }
        lastBeat = now
    }

    /** 离场：收最后一段，终点不晚于最后一拍 + idleThreshold。 */
    fun end(now: Long = now()) {
        val last = lastBeat
        if (last != null) {
            // Continuing that example, an end call at 1000 s closes at min(1000, 290) = 290 s,
            // which records 90 s.
            closeSegment(min(now, last + idleThresholdMillis))
            segmentStart = null; lastBeat = null
        }
    }

    /** 当前段已累计（秒），终点钳在最后一拍。 */
    fun currentSegmentSeconds(now: Long = now()): Int {
        val s = segmentStart ?: return 0
        val last = lastBeat ?: return 0
        return max(0, ((min(now, last) - s) / 1000).toInt())
    }

    private fun closeSegment(end: Long) {
        val s = segmentStart ?: return
        val sec = max(0L, (end - s) / 1000).toInt()
        // Only a segment longer than the current best is stored; shorter segments leave no trace.
        if (sec > _todayBestSeconds.value) {
            _todayBestSeconds.value = sec
            kv.putInt(bestKey, sec)
        }
    }

    private fun rollDayIfNeeded() {
        val today = fmt.format(Date())
        if (kv.getString(dayKey) != today) {
            kv.putString(dayKey, today)
            _todayBestSeconds.value = 0
            kv.putInt(bestKey, 0)
        }
    }

    companion object {
        /**
         * Integer division truncates, so 3599 reads as 59 分钟 and 3725 as 1 小时 2 分.
         */
        fun readable(seconds: Int): String = when {
            seconds < 60 -> "$seconds 秒"
            seconds / 60 < 60 -> "${seconds / 60} 分钟"
            else -> "${seconds / 3600} 小时 ${(seconds % 3600) / 60} 分"
        }
    }
}
