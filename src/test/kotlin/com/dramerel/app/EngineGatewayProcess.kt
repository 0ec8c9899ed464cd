package com.dramerel.app

import java.io.File

/**
 * Runs the stand-in gateway of stubs/ (`java stubs/EngineGateway.java 0 [manifest]`) on a free
 * loopback port and points the app's engine, review and update URLs at it.
 */
class EngineGatewayProcess(manifest: File? = null) : AutoCloseable {
    private val process: Process
    val base: String

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOfNotNull(java, "stubs/EngineGateway.java", "0", manifest?.path)
        process = ProcessBuilder(command).redirectErrorStream(true).start()
        val ready = process.inputStream.bufferedReader().readLine()
            ?: error("the gateway did not start")
        base = "http://" + ready.substringAfterLast(" ")
        System.setProperty("haohao.engineUrl", "$base/katago")
        System.setProperty("haohao.reviewUrl", "$base/review")
        System.setProperty("haohao.updateUrl", "$base/downloads/app-latest.json")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        System.clearProperty("haohao.engineUrl")
        System.clearProperty("haohao.reviewUrl")
    }
}
