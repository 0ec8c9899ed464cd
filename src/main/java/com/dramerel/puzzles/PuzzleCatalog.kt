package com.dramerel.puzzles

import java.io.InputStream
import kotlinx.serialization.json.Json

/** Loads the bundled puzzle bank and selects the next puzzle. */
object PuzzleCatalog {
    private val json = Json { ignoreUnknownKeys = true }

    fun loadAll(text: String): List<Puzzle> =
        runCatching { json.decodeFromString<PuzzleBank>(text).puzzles }.getOrDefault(emptyList())

    fun loadAll(stream: InputStream): List<Puzzle> =
        stream.use { loadAll(it.readBytes().toString(Charsets.UTF_8)) }

    /** Load the bundled "Puzzles" bank from [resourceReader] (returns null when a resource is absent). */
    fun loadAll(resourceReader: (String) -> InputStream? = defaultReader()): List<Puzzle> {
        val stream = resourceReader("Puzzles") ?: return emptyList()
        return loadAll(stream)
    }

    /** Default reader: load bundled JSON from the classpath. */
    fun defaultReader(): (String) -> InputStream? = { name ->
        PuzzleCatalog::class.java.classLoader?.getResourceAsStream("$name.json")
    }

    fun puzzle(at: Int, excluding: List<String>, from: List<Puzzle>): Puzzle? {
        if (from.isEmpty()) return null
        val unplayed = from.filter { it.id !in excluding }
        // Once every puzzle is excluded, fall back to the whole list so a puzzle is still
        // returned.
        val pool = unplayed.ifEmpty { from }
        val available = pool.map { it.tier }.toSet()
        val ceiling = available.maxOrNull() ?: at
        // Clamps at into the pool's tier range, e.g. tiers {2,3,5} with at=1 gives 2 and at=9
        // gives 5.
        val preferred = maxOf(available.minOrNull() ?: at, minOf(ceiling, at))
        // clamp to available, pick nearest
        val target = available.minByOrNull { kotlin.math.abs(it - preferred) } ?: preferred
        // Never null here: target comes from the pool's own tiers and the pool is non-empty.
        return pool.filter { it.tier == target }.randomOrNull()
    }
}
