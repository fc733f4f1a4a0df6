/*
 * Tests Evaluator on functions of a small workspace. Shop.kt and shop.py are written, then the
 * workspace is opened. run finds a function's id in the index by file and label, and passes inputs
 * as name and source-text pairs. The results are checked for a return, a throw, a stop that needs
 * a value, a stop at an outside call, an unsupported language and an unknown id.
 */
package com.altatix.walkthrough.eval

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.NamedValue
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EvaluatorTest {
    private val dir: Path = Files.createTempDirectory("evaluator")
    private val workspace = WorkspaceManager()

    /**
     * The files are written before open, so the index built on open includes them.
     */
    init {
        dir.resolve("Shop.kt").writeText(
            """
            |fun discount(total: Int, code: String = "NONE"): Int {
            |    require(total > 0) { "total must be positive" }
            |    return if (code == "BULK20") total * 80 / 100 else total
            |}
            |
            |fun doubled(x: Int): Int {
            |    return helper(x) + 1
            |}
            |
            |fun helper(x: Int) = x * 2
            |""".trimMargin(),
        )
        dir.resolve("shop.py").writeText("def half(x):\n    return x / 2\n")
        workspace.open(dir)
    }

    @AfterTest
    fun close() {
        workspace.close()
        dir.toFile().deleteRecursively()
    }

    private fun run(file: String, function: String, vararg inputs: Pair<String, String>): Evaluation? {
        // Matching on the name followed by "(" keeps one function's name from matching another
        // that only starts with it. first throws when no such function is indexed.
        val id = workspace.index.functions().first { it.file == file && it.label.startsWith("$function(") }.id
        return Evaluator(workspace.index).evaluate(WalkEvalRequest(id, inputs.map { NamedValue(it.first, it.second) }))
    }

    @Test
    fun `a Kotlin function returns for one input and throws for another`() {
        // A String input is given as a Kotlin literal in quotes. 5000 * 80 / 100 gives 4000.
        val returned = run("Shop.kt", "discount", "total" to "5000", "code" to "\"BULK20\"")!!.outcome!!
        assertEquals("returned", returned.kind)
        assertEquals("4000", returned.value)

        val threw = run("Shop.kt", "discount", "total" to "0")!!.outcome!!
        assertEquals("threw", threw.kind)
        assertEquals("IllegalArgumentException: total must be positive", threw.value)
        assertEquals(2, threw.line)
    }

    @Test
    fun `a parameter not given stops with needs`() {
        // code has a default, but total has none and is not given, so evaluation stops naming it.
        val outcome = run("Shop.kt", "discount", "code" to "\"BULK20\"")!!.outcome!!
        assertEquals("stopped", outcome.kind)
        assertEquals("total", outcome.needs)
    }

    @Test
    fun `a call outside the function stops with the compiler's reason`() {
        val outcome = run("Shop.kt", "doubled", "x" to "1")!!.outcome!!
        assertEquals("stopped", outcome.kind)
        assertTrue(outcome.why!!.contains("helper"), outcome.why)
        assertEquals(7, outcome.line)
    }

    @Test
    fun `a function of another language is not supported`() {
        val evaluation = run("shop.py", "half", "x" to "4")!!
        assertFalse(evaluation.supported)
        assertTrue(evaluation.notes.single().contains("python"))
    }

    @Test
    fun `an unknown function is refused`() {
        // An id missing from the index gives null rather than an Evaluation.
        assertNull(Evaluator(workspace.index).evaluate(WalkEvalRequest("no-such-id", emptyList())))
    }
}
