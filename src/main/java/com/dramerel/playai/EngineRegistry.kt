/*
 * Picks an engine and a visit count for each level: a custom factory overrides the engine choice,
 * and the visit count comes from a fixed table that visitsTransform may reshape.
 */
package com.dramerel.playai

/** 按难度档位选择引擎与访问数。 */
data class EngineRegistry(
    val remoteURL: String? = null,
    val visitsTransform: ((AiLevel, Int) -> Int)? = null,
    val customEngineFactory: ((AiLevel) -> AiEnginePort)? = null,
) {
    fun engine(level: AiLevel): AiEnginePort {
        // The factory wins even for LITTLE_HELPER and a missing URL.
        customEngineFactory?.let { return it(level) }
        if (level == AiLevel.LITTLE_HELPER) return SimpleBot()
        val url = remoteURL ?: return SimpleBot()  // 未配置远程地址时用本地引擎
        return RemoteKataGoEngine(url)
    }

    fun visits(level: AiLevel): Int {
        val base = when (level) {
            AiLevel.LITTLE_HELPER -> 0
            AiLevel.KATA_EASY -> 1
            AiLevel.KATA_MEDIUM -> 16
            AiLevel.KATA_STRONG -> 128
            AiLevel.KATA_MASTER -> 800
        }
        // For example, KATA_STRONG gives 128 unless the transform returns another value.
        return visitsTransform?.invoke(level, base) ?: base
    }
}
