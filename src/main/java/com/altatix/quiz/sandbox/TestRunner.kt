/*
 * Runs the given tests over project files under a root, returning an outcome or null.
 */
package com.altatix.quiz.sandbox

import java.nio.file.Path

interface TestRunner {
    suspend fun run(root: Path, files: List<String>, tests: List<String>): TestOutcome?
}
