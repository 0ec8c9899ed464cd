/*
 * Sends a whole game's moves to a remote analysis service and decodes the JSON reply into a
 * ReviewResult. Each analyze() call opens one HTTP connection and writes the AnalyzeRequest body.
 * It throws on any non-200 status before reading the reply.
 */
package com.dramerel.review

import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

/**
 * 复盘引擎：把整局手顺 POST 到模型服务的 /analyze，返回评分结果。
 * 阻塞调用，应在 IO 线程执行。
 */
class ReviewEngine(private val endpoint: String = System.getProperty("haohao.reviewUrl") ?: "https://review.example/katago") {

    /**
     * Unknown fields in the reply are skipped, so extra keys from the server don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** @param moves GTP 坐标手顺 */
    fun analyze(size: Int, komi: Double, visits: Int, moves: List<String>): ReviewResult {
        // Trailing slashes are trimmed so exactly one slash joins the path.
        val conn = URL(endpoint.trimEnd('/') + "/analyze").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 30_000
        conn.readTimeout = 300_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use {
            it.write(json.encodeToString(AnalyzeRequest(size, komi, visits, moves)).toByteArray())
        }
        if (conn.responseCode != 200) throw IllegalStateException("analyze HTTP ${conn.responseCode}")
        val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return json.decodeFromString(body)
    }
}
