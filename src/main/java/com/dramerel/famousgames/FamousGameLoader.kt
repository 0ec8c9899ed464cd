package com.dramerel.famousgames

import java.io.InputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * Loads the famous game library from a JSON resource.
 * Uses kotlinx.serialization for parsing.
 */
object FamousGameLoader {

    /**
     * Unknown keys are ignored so extra fields in the resource do not fail the whole parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Parse a JSON string into a list of [FamousGame] entries.
     * Returns an empty list on parse failure.
     */
    fun loadAll(text: String): List<FamousGame> {
        // Catching Throwable makes every failure, including malformed JSON or a missing required
        // field, yield an empty list, so callers cannot tell a bad file from an empty library.
        return try {
            json.decodeFromString(ListSerializer(FamousGame.serializer()), text)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Convenience: read from an InputStream.
     */
    fun loadAll(stream: InputStream): List<FamousGame> {
        // The stream is closed here, so callers must not reuse it.
        val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
        return loadAll(text)
    }

    /**
     * Load from the "FamousGames" resource.
     * [resourceReader] — function that returns an InputStream for a resource name,
     *                    or null if not found. Defaults to ClassLoader-based lookup.
     */
    fun loadAll(
        resourceReader: (String) -> InputStream? = defaultReader()
    ): List<FamousGame> {
        // A missing resource yields an empty list rather than an exception.
        val stream = resourceReader("FamousGames") ?: return emptyList()
        return loadAll(stream)
    }

    /**
     * Default resource reader using the current ClassLoader.
     */
    fun defaultReader(): (String) -> InputStream? = { name ->
        FamousGameLoader::class.java.classLoader?.getResourceAsStream("$name.json")
    }
}
