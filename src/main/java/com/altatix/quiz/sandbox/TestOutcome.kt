/*
 * Holds one test run's result: pass flag, joined command, captured output, elapsed time.
 */
package com.altatix.quiz.sandbox

data class TestOutcome(
    val passed: Boolean,
    val command: String,
    val output: String,
    val durationMs: Long,
    val timedOut: Boolean = false,
)
