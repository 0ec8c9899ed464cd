/*
 * Loads the curriculum levels named in levelFiles, in list order, from streams given by a
 * replaceable reader.
 */
package com.dramerel.curriculum

object CurriculumCatalog {
    val levelFiles: List<String> = listOf(
        "L0Curriculum", "L1Curriculum", "L2Curriculum", "L3Curriculum",
        "L4Curriculum", "L5Curriculum", "L6Curriculum",
    )

    /**
     * A name whose stream is null or fails to parse is skipped, so fewer levels than names may
     * come back.
     */
    fun loadAll(resourceReader: (String) -> java.io.InputStream? = defaultReader()): List<CurriculumLevel> =
        levelFiles.mapNotNull { name ->
            resourceReader(name)?.use { CurriculumLoader.loadLevel(it) }
        }

    fun defaultReader(): (String) -> java.io.InputStream? = { name ->
        CurriculumCatalog::class.java.classLoader?.getResourceAsStream("$name.json")
    }
}
