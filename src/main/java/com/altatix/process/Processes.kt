/*
 * Runs an external command and streams its standard output line by line. LocalProcesses starts the
 * command on the IO dispatcher with nothing on its input, reads its output in a child coroutine,
 * and waits under a timeout for both the exit and the end of the reading. It then returns the exit
 * code. However the call ends, the process and its descendants are killed.
 */
package com.altatix.process

import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Runs commands and streams their output. */
interface Processes {
    /** Runs [spec], handing each output line to [onLine]; the exit code. Past [timeout] the process is ended and [ProcessFailure.TimedOut] thrown. */
    suspend fun stream(spec: ProcessSpec, timeout: Duration, onLine: (ProcessLine) -> Unit): Int
}

data class ProcessSpec(val command: List<String>, val cwd: Path, val redirectErrorStream: Boolean = false)

data class ProcessLine(val text: String)

sealed class ProcessFailure(message: String) : RuntimeException(message) {
    class TimedOut(message: String) : ProcessFailure(message)
}

/** Processes of this machine. */
class LocalProcesses : Processes {
    override suspend fun stream(spec: ProcessSpec, timeout: Duration, onLine: (ProcessLine) -> Unit): Int =
        withContext(Dispatchers.IO) {
            // Unmerged error output is dropped, so a full pipe never stalls the process.
            val process = ProcessBuilder(spec.command)
                .directory(spec.cwd.toFile())
                .redirectErrorStream(spec.redirectErrorStream)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                // Nothing is typed in: a command waiting for input reads its end.
                process.outputStream.close()
                // The read blocks its thread; ending the process ends the read.
                val reading = launch { process.inputStream.bufferedReader().forEachLine { onLine(ProcessLine(it)) } }
                // The block ends with join's Unit, which is never null, so null only means the
                // timeout passed. Because the reader is awaited too, every line has gone to onLine
                // before the exit code is read.
                withTimeoutOrNull(timeout) {
                    process.onExit().await()
                    reading.join()
                } ?: throw ProcessFailure.TimedOut("${spec.command.joinToString(" ")} ran past $timeout and was stopped.")
                process.exitValue()
            } finally {
                // Also on timeout and cancellation. Descendants are listed before the process ends,
                // while they are still its own.
                process.descendants().forEach { it.destroyForcibly() }
                // Killing the process ends the blocked read, so withContext, which waits for its
                // reading child, can return or rethrow.
                process.destroyForcibly()
            }
        }
}
