/*
 * Runs real shell commands through LocalProcesses.stream to check line streaming, exit codes and
 * the time limit. stream hands each output line to the callback and returns the exit code, or
 * throws ProcessFailure.TimedOut once the limit passes.
 */
package com.altatix.process

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

class LocalProcessesTest {
    private val here = Path.of(".")

    @Test
    fun `streams the lines and gives the exit code`() = runBlocking {
        val lines = mutableListOf<String>()
        // With redirectErrorStream set, the stderr line arrives in the same stream as stdout, so
        // both lines are seen in order.
        val spec = ProcessSpec(listOf("sh", "-c", "echo one; echo two >&2; exit 3"), here, redirectErrorStream = true)
        val code = LocalProcesses().stream(spec, 10.seconds) { lines += it.text }
        assertEquals(3, code)
        assertEquals(listOf("one", "two"), lines)
    }

    @Test
    fun `a process past its limit is stopped with its children`() = runBlocking {
        val started = System.nanoTime()
        // The shell's child keeps the output open: the call returns only once it is ended too.
        val spec = ProcessSpec(listOf("sh", "-c", "sleep 30; echo late"), here, redirectErrorStream = true)
        val failure = runCatching { LocalProcesses().stream(spec, 1.seconds) {} }.exceptionOrNull()
        assertTrue(failure is ProcessFailure.TimedOut)
        // The call must end well within 10 seconds, even though the sleep asks for 30.
        assertTrue(System.nanoTime() - started < 10.seconds.inWholeNanoseconds)
    }
}
