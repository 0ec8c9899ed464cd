package com.dramerel.playai

sealed class AiEngineError : Exception() {
    /** 引擎应答无法使用——不触发 [FallbackEngine] 兜底，原样抛出 */
    object BadResponse : AiEngineError()
    /** 网络失败——由 [FallbackEngine] 转兜底 */
    class Network(private val detail: String) : AiEngineError() {
        /**
         * Returns the detail string given at construction, so callers see it as the exception
         * message.
         */
        override val message: String get() = detail
    }
}
