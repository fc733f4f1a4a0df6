package com.altatix.process

import java.nio.file.Path
import kotlin.time.Duration

/** SKELETON */
interface Processes {
    /** Runs [spec], handing each output line to [onLine]; the exit code. Past [timeout] the process is ended and [ProcessFailure.TimedOut] thrown. */
    suspend fun stream(spec: ProcessSpec, timeout: Duration, onLine: (ProcessLine) -> Unit): Int
}

data class ProcessSpec(val command: List<String>, val cwd: Path, val redirectErrorStream: Boolean = false)

data class ProcessLine(val text: String)

sealed class ProcessFailure(message: String) : RuntimeException(message) {
    class TimedOut(message: String) : ProcessFailure(message)
}

class LocalProcesses : Processes {
    override suspend fun stream(spec: ProcessSpec, timeout: Duration, onLine: (ProcessLine) -> Unit): Int = TODO()
}
