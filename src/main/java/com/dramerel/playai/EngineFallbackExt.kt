/*
 * Returns a new registry that keeps the URL and visit transform, but gets each engine from this
 * registry and wraps every level except LITTLE_HELPER in FallbackEngine.
 */
package com.dramerel.playai

/** 为非离线档位的引擎包上 [FallbackEngine]：网络失败时改用 fallback。
 *  已是 [FallbackEngine] 的不再重复包装。 */
fun EngineRegistry.withFallback(
    fallback: AiEnginePort = SimpleBot(),
    onFallback: (Throwable) -> Unit = {},
): EngineRegistry = EngineRegistry(
    remoteURL = remoteURL,
    visitsTransform = visitsTransform,
    customEngineFactory = { level ->
        if (level == AiLevel.LITTLE_HELPER) {
            // LITTLE_HELPER is returned unwrapped.
            engine(level)
        } else {
            // The type check keeps a second withFallback call from nesting wrappers.
            engine(level).let { primary ->
                if (primary is FallbackEngine) primary else FallbackEngine(primary, fallback, onFallback)
            }
        }
    },
)
