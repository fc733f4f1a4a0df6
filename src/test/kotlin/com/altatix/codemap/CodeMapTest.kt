/*
 * Checks that CodeMapManager, built over a WorkspaceManager opened on a temporary folder, reads
 * five small Kotlin and Python files into per-file facts, call links and topic places. The
 * @BeforeTest step writes the files and opens the workspace before each test, so every test sees
 * the same tree.
 */
package com.altatix.codemap

import com.altatix.client.response.MapCallSite
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class CodeMapTest {
    @TempDir
    lateinit var dir: Path

    private lateinit var codemap: CodeMapManager

    @BeforeTest
    fun write() {
        mapOf(
            "app/Main.kt" to "fun main() {\n    greet(\"a\")\n    greet(\"b\")\n}\n",
            "app/Greeter.kt" to "fun greet(name: String) {\n    try { println(name) } catch (e: Exception) { throw e }\n}\n",
            "tools/run.py" to "def run():\n    return helper()\n",
            "tools/helpers.py" to "def helper():\n    return 1\n",
            "tests/test_run.py" to "def test_run():\n    assert run() == 1\n",
        ).forEach { (path, text) -> dir.resolve(path).apply { parent.createDirectories() }.writeText(text) }
        // The manager is made only after the files exist, because it maps the folder that the
        // workspace has open.
        codemap = CodeMapManager(WorkspaceManager().apply { open(dir) })
    }

    @Test
    fun `files are linked by their calls and counted by their callers`() {
        val map = codemap.current()
        val main = map.files.getValue("app/Main.kt")
        // Main.kt counts 4 lines because its text ends in a newline after the closing brace, and
        // the hash is checked only by its length, 64.
        assertEquals(listOf("kotlin", "code", 4, "app", 64), listOf(main.language, main.category, main.lines, main.module, main.hash?.length))
        assertEquals("test", map.files.getValue("tests/test_run.py").category)
        val sites = listOf(MapCallSite("app/Main.kt", 2, "main()", "greet()"), MapCallSite("app/Main.kt", 3, "main()", "greet()"))
        assertEquals(listOf(MapLink("app/Main.kt", "app/Greeter.kt", 2, sites)), map.outgoing["app/Main.kt"])
        // fanIn counts calling files, so the call to run() from the tests folder still counts for
        // run.py, and files that nobody calls stay at 0.
        assertEquals(
            mapOf("app/Main.kt" to 0, "app/Greeter.kt" to 1, "tools/run.py" to 1, "tools/helpers.py" to 1, "tests/test_run.py" to 0),
            map.files.mapValues { it.value.fanIn },
        )
    }

    @Test
    fun `topics are found in the scope's code files, at their lines`() {
        val errors = codemap.topics("", true).single { it.topic.id == "error-handling" }
        assertEquals(listOf(SummaryEvidence("app/Greeter.kt", 2, 2)), errors.places)
        assertEquals(emptyList(), codemap.topics("tools", true).filter { it.topic.id == "error-handling" })
    }
}
