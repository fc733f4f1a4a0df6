/*
 * Gets test commands from the toolchain for the given files and runs them in order as local
 * processes, stopping at the first nonzero exit or timeout. All commands feed one output buffer
 * that keeps only the last OUTPUT_LINES lines, and the reported command lists every command,
 * whether it ran or not.
 */
package com.altatix.quiz.sandbox

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.toolchain.RunToolchains
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.Duration
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class ToolchainTestRunner(
    private val toolchains: RunToolchains = RunToolchains.default(),
    private val limit: Duration = 8.toDuration(DurationUnit.MINUTES),
    private val processes: Processes = LocalProcesses(),
) : TestRunner {

    override suspend fun run(root: Path, files: List<String>, tests: List<String>): TestOutcome? {
        // Command lookup may block, so it runs on the IO dispatcher, where cancellation interrupts
        // it.
        val commands = runInterruptible(Dispatchers.IO) { toolchains.tests(ProjectFiles(root, files), tests) }
        // No commands means there is nothing to test, so the result is null rather than a passing
        // outcome.
        if (commands.isEmpty()) {
            return null
        }
        val started = System.currentTimeMillis()
        val output = ArrayDeque<String>()
        var passed = true
        var timedOut = false
        for (command in commands) {
            // Merging stderr into stdout sends both streams into the same trimmed buffer.
            val spec = ProcessSpec(command = command.args, cwd = root.resolve(command.cwd), redirectErrorStream = true)
            val code =
                try {
                    processes.stream(spec, timeout = limit) { line ->
                        // Keep only the last OUTPUT_LINES lines of output.
                        output.addLast(line.text)
                        // Past 120 lines the oldest is dropped, so the 121st line evicts the
                        // first.
                        if (output.size > OUTPUT_LINES) {
                            output.removeFirst()
                        }
                    }
                } catch (e: ProcessFailure.TimedOut) {
                    timedOut = true
                    passed = false
                    break
                }
            if (code != 0) {
                passed = false
                break
            }
        }
        return TestOutcome(
            passed = passed,
            command = commands.joinToString(" && ") { it.line },
            output = output.joinToString("\n"),
            durationMs = System.currentTimeMillis() - started,
            timedOut = timedOut,
        )
    }

    companion object {
        const val OUTPUT_LINES: Int = 120
    }
}
