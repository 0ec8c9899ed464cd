/*
 * Checks which AiEnginePort EngineRegistry gives for each AiLevel, when FallbackEngine hands over
 * to its second engine, and how RemoteKataGoEngine reacts to HTTP replies. engine() wraps a lambda
 * as a fake engine, ask() sends one fixed 9x9 request with White to move, and Server is a loopback
 * HttpServer that replays scripted (status, body) pairs and logs every request's path and body.
 */
package com.dramerel.playai

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.boardkernel.GoPlayer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Which engine answers at each level, and how failures of the remote engine are handled. Runs
 * under Robolectric for the reason given in GoRulesTest (here: kotlinx.coroutines probes
 * android.os.Build when it recovers the stack trace of an exception crossing threads).
 */
@RunWith(AndroidJUnit4::class)
class EngineChainTest {
    /**
     * Ignores every argument and returns whatever the lambda gives or throws.
     */
    private fun engine(answer: () -> String) = object : AiEnginePort {
        override val displayName = "test"
        override suspend fun genMove(size: Int, komi: Double, handicap: Int, color: GoPlayer, visits: Int, moves: List<String>) = answer()
    }

    private suspend fun AiEnginePort.ask() = genMove(9, 6.5, 0, GoPlayer.WHITE, 16, listOf("B D4"))

    /** A loopback server answering each request with the next (status, body), then with 200 A1. */
    private class Server(vararg answers: Pair<Int, String>, onRequest: () -> Unit = {}) : AutoCloseable {
        val requests = mutableListOf<String>()
        private val queue = ArrayDeque(answers.toList())
        // Port 0 lets the system choose a free port; url reads it back, so parallel runs do not
        // collide.
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                requests += ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString()
                onRequest()
                // Once the scripted answers are used up, every further request gets 200 with move
                // A1.
                val (code, text) = queue.removeFirstOrNull() ?: (200 to """{"move":"A1"}""")
                val bytes = text.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            // One handler thread, so requests are served one at a time and logged in arrival
            // order.
            executor = Executors.newSingleThreadExecutor()
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/katago/"
        override fun close() = server.stop(0)
    }

    @Test
    fun registryChoosesTheEngineAndVisitsForEachLevel() {
        // Without a URL even the strongest level is answered by SimpleBot.
        assertTrue(EngineRegistry().engine(AiLevel.KATA_STRONG) is SimpleBot)
        // The lambda overrides visits for KATA_STRONG with 45 and keeps the default for all other
        // levels, which is why 45 appears in the expected list.
        val remote = EngineRegistry("http://127.0.0.1:1/katago", { level, v -> if (level == AiLevel.KATA_STRONG) 45 else v })
        assertTrue(remote.engine(AiLevel.LITTLE_HELPER) is SimpleBot)
        assertTrue(remote.engine(AiLevel.KATA_EASY) is RemoteKataGoEngine)
        assertEquals(listOf(0, 1, 16, 45, 800), AiLevel.entries.map { remote.visits(it) })

        // Only remote engines get wrapped; LITTLE_HELPER stays a bare SimpleBot and visits pass
        // through unchanged.
        val wrapped = remote.withFallback()
        assertTrue(wrapped.engine(AiLevel.LITTLE_HELPER) is SimpleBot)
        assertTrue((wrapped.engine(AiLevel.KATA_MASTER) as FallbackEngine).primary is RemoteKataGoEngine)
        assertEquals(45, wrapped.visits(AiLevel.KATA_STRONG))
        // Wrapping twice still gives one fallback layer.
        assertTrue((wrapped.withFallback().engine(AiLevel.KATA_EASY) as FallbackEngine).primary is RemoteKataGoEngine)
    }

    @Test
    fun fallbackTakesOverOnlyOnNetworkErrors() = runBlocking<Unit> {
        val down = AiEngineError.Network("down")
        val seen = mutableListOf<Throwable>()
        // A Network error from the primary is handed to the callback and the secondary's move is
        // returned.
        assertEquals("c3", FallbackEngine(engine { throw down }, engine { "c3" }) { seen += it }.ask())
        assertEquals(listOf<Throwable>(down), seen)
        // BadResponse is rethrown without calling the callback, so seen still holds one error.
        assertThrows(AiEngineError.BadResponse::class.java) {
            runBlocking { FallbackEngine(engine { throw AiEngineError.BadResponse }, engine { "c3" }) { seen += it }.ask() }
        }
        assertEquals(1, seen.size)
        // When both engines fail, the primary's Network error is rethrown, not the secondary's
        // exception.
        val both = assertThrows(AiEngineError.Network::class.java) {
            runBlocking { FallbackEngine(engine { throw down }, engine { throw IllegalStateException() }).ask() }
        }
        assertSame(down, both)
    }

    @Test
    fun remoteEngineRetriesANetworkFailureOnceButNeverABadStatus() = runBlocking<Unit> {
        // Trace: ask one gets C3, the extra field is ignored and the move comes back lowercased;
        // ask two gets 503, a BadResponse after a single request; ask three gets an unreadable
        // body, retries once and gets d4; ask four gets two unreadable bodies and throws Network
        // after requests five and six.
        Server(200 to """{"move":"C3","note":"extra"}""", 503 to "busy", 200 to "not json", 200 to """{"move":"D4"}""",
            200 to "x", 200 to "y").use { s ->
            val engine = RemoteKataGoEngine(s.url)
            assertEquals("c3", engine.ask())
            val (path, body) = s.requests.single().split(" ", limit = 2)
            assertEquals("/katago/genmove", path)
            // The body decodes to GenMoveRequest with the colour sent as "W".
            assertEquals(GenMoveRequest(9, 6.5, 0, "W", 16, listOf("B D4")), Json.decodeFromString<GenMoveRequest>(body))

            assertThrows(AiEngineError.BadResponse::class.java) { runBlocking { engine.ask() } }
            assertEquals(2, s.requests.size)
            assertEquals("d4", engine.ask())
            assertEquals(4, s.requests.size)
            assertThrows(AiEngineError.Network::class.java) { runBlocking { engine.ask() } }
            assertEquals(6, s.requests.size)
        }
        // A failed connection also surfaces as AiEngineError.Network.
        assertThrows(AiEngineError.Network::class.java) { runBlocking { RemoteKataGoEngine("http://127.0.0.1:9").ask() } }
    }

    @Test
    fun remoteEngineLeavesItsCallersThreadFreeWhileWaiting() {
        val callerFree = CountDownLatch(1)
        var sawFreeCaller = false
        // The handler waits up to three seconds for the latch. It is counted down by a coroutine
        // on the same single thread as the request, so it can only run if the request suspends
        // instead of blocking that thread.
        Server(onRequest = { sawFreeCaller = callerFree.await(3, TimeUnit.SECONDS) }).use { s ->
            val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
            runBlocking(single) {
                val move = async { RemoteKataGoEngine(s.url).ask() }
                launch { callerFree.countDown() }
                assertEquals("a1", move.await())
            }
            // Shuts down the executor behind the dispatcher.
            single.close()
        }
        assertTrue("the request blocked the calling thread", sawFreeCaller)
    }
}
