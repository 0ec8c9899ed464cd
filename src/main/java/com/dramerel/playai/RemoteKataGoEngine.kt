/*
 * Asks a remote engine over HTTP for the next move and returns it lowercased. genMove calls
 * attempt and retries once on a network failure. attempt posts a GenMoveRequest as JSON and
 * decodes a GenMoveResponse. Callers only ever see AiEngineError.
 */
package com.dramerel.playai

import com.dramerel.boardkernel.GoPlayer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

class RemoteKataGoEngine(
  private val endpoint: String,
) : AiEnginePort {

  /**
   * Replies with extra fields still decode, since only move is read.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override val displayName: String = "KataGo"

  private companion object {
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 10_000
  }

  override suspend fun genMove(
    size: Int,
    komi: Double,
    handicap: Int,
    color: GoPlayer,
    visits: Int,
    moves: List<String>,
  ): String = withContext(Dispatchers.IO) {
    // The HTTP calls block, so they run on the IO pool, never on the caller's (main) thread.
    try {
      attempt(size, komi, handicap, color, visits, moves)
    } catch (e: AiEngineError.Network) {
      // One retry on network error; if it fails too, the first error is reported.
      try {
        attempt(size, komi, handicap, color, visits, moves)
      } catch (_: AiEngineError.Network) {
        throw e
      }
    }
  }

  private fun attempt(
    size: Int,
    komi: Double,
    handicap: Int,
    color: GoPlayer,
    visits: Int,
    moves: List<String>,
  ): String {
    // Trailing slashes are trimmed so an endpoint ending in '/' still gets one slash before
    // genmove.
    val url = URL("${endpoint.trimEnd('/')}/genmove")
    return try {
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.connectTimeout = CONNECT_TIMEOUT_MS
      conn.readTimeout = READ_TIMEOUT_MS
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")

      val body = json.encodeToString(
        GenMoveRequest(
          size = size,
          komi = komi,
          handicap = handicap,
          color = if (color == GoPlayer.BLACK) "B" else "W",
          visits = visits,
          moves = moves,
        )
      )
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

      // Any non-200 status is a BadResponse, which is rethrown unchanged below, so genMove never
      // retries it.
      if (conn.responseCode != 200) throw AiEngineError.BadResponse

      val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
      json.decodeFromString<GenMoveResponse>(text).move.lowercase()
    } catch (e: AiEngineError) {
      throw e
    } catch (e: Exception) {
      // Every other exception, including timeouts and JSON decode failures, becomes Network and is
      // retried once.
      throw AiEngineError.Network(e.message ?: "network error")
    }
  }
}
