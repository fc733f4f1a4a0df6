/*
 * Checks that RunToolchains.default().tests turns test files into one TestCommand per build, run
 * from the folder of the nearest build file. The paths and the printed line are relative to that
 * folder. A build it does not know, or an empty test list, gives no command.
 */
package com.altatix.runner

import com.altatix.projectmodel.ProjectFiles
import com.altatix.runner.toolchain.RunToolchains
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class RunToolchainsTest {
    /**
     * The test files are also added to the project's file list.
     */
    private fun commands(files: List<String>, tests: List<String>): List<TestCommand> =
        RunToolchains.default().tests(ProjectFiles(Path.of("/p"), files + tests), tests)

    @Test
    fun `node runs the test files with node --test`() {
        val got = commands(listOf("package.json", "src/price.js"), listOf("src/price.test.js"))
        // The fields are the argument list, the working folder ("" for the root) and the printed
        // line.
        assertEquals(listOf(TestCommand(listOf("node", "--test", "src/price.test.js"), "", "node --test src/price.test.js")), got)
    }

    @Test
    fun `each build runs from the folder of its nearest build file`() {
        // api/pyproject.toml is nearer than the root package.json, so pytest runs in "api" with
        // the path cut to tests/test_price.py.
        assertEquals(
            listOf("python3 -m pytest -q tests/test_price.py" to "api"),
            commands(listOf("package.json", "api/pyproject.toml"), listOf("api/tests/test_price.py")).map { it.line to it.cwd },
        )
        // Go tests name their package folders: ./price for svc/price and "." for svc itself.
        assertEquals(
            listOf("go test ./price ." to "svc"),
            commands(listOf("svc/go.mod"), listOf("svc/price/price_test.go", "svc/main_test.go")).map { it.line to it.cwd },
        )
        // The Kotlin and Java tests are joined by simple class name into a single Maven -Dtest
        // run.
        assertEquals(
            "mvn -q test -Dtest=PriceTest,CartTest -DfailIfNoTests=false -Dsurefire.failIfNoSpecifiedTests=false",
            commands(listOf("pom.xml"), listOf("src/test/kotlin/PriceTest.kt", "src/test/java/CartTest.java")).single().line,
        )
    }

    @Test
    fun `no command for an unknown build or no tests`() {
        // A Gradle build file gets no command here.
        assertEquals(emptyList(), commands(listOf("build.gradle.kts"), listOf("src/test/kotlin/PriceTest.kt")))
        assertEquals(emptyList(), commands(listOf("package.json"), emptyList()))
    }
}
