/*
 * Runs the practice and tests tracks over a small Node project written by write(), whose own node
 * --test files are run for real. Keys are checked independently: spot-the-bug keys by comparing
 * the shown snippet with the file, and test-drill keys by running each test on a broken copy
 * through passes(). Later tests call TestDrills, Sandbox and ToolchainTestRunner directly to check
 * grading, the time limit, the file limit, refused paths and ignored files. The node and git
 * commands must be on the path.
 */
package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutations
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.quiz.tests.TestDrills
import com.altatix.quiz.tests.TestFileNames
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/** Practice and tests tracks over a small Node project whose own tests are run in the sandbox. */
class PracticeQuizTest {
    private val dir: Path = Files.createTempDirectory("practice-quiz")
    private val project: Path = dir.resolve("shop").also { write(it) }
    private val workspace = WorkspaceManager().apply { open(project) }
    private val manager = DefaultQuizManager.create(dir.resolve("data"), workspace, CodeMapManager(workspace))

    @AfterTest
    fun close() {
        manager.close()
        workspace.close()
    }

    /** Whether the project's test [file] passes with [source] in place of src/price.js. */
    private fun passes(file: String, source: String): Boolean {
        // The check folder is cleared first, so files from an earlier call cannot linger in the
        // copy.
        val copy = dir.resolve("check").also { it.toFile().deleteRecursively() }
        project.toFile().copyRecursively(copy.toFile())
        copy.resolve("src/price.js").writeText(source)
        // The output is drained before waitFor, and an exit code of 0 means every test in the file
        // passed.
        return ProcessBuilder("node", "--test", file).directory(copy.toFile()).redirectErrorStream(true).start()
            .also { it.inputStream.readAllBytes() }.waitFor() == 0
    }

    @Test
    fun `a spot-the-bug question's key is the broken line`() = runBlocking {
        val questions = stored(dir.resolve("data"), manager.start("src", folder = true, length = 3, seed = 2, tracks = listOf("practice")).id)
        val bugs = questions.filter { it.kind == "spot_bug" }
        assertTrue(bugs.isNotEmpty())
        val lines = project.resolve("src/price.js").readLines()
        for (q in bugs) {
            val snippet = q.extra.snippet!!
            val differ = snippet.text.lines().withIndex().filter { (i, l) -> l != lines[snippet.startLine - 1 + i] }
            // The key is the 1-based file line, that is the index plus startLine.
            assertEquals(listOf(q.key.single().toInt()), differ.map { it.index + snippet.startLine })
        }
    }

    @Test
    fun `a test drill's key is the test that fails on the broken copy, and written code is graded by the tests`() = runBlocking {
        val quiz = manager.start("src", folder = true, length = 4, seed = 4, tracks = listOf("tests"))
        val questions = stored(dir.resolve("data"), quiz.id)
        val which = questions.first { it.kind == "which_test" }
        // The second and third lines of the lead hold the original and the mutated text, after "-
        // " and "+ ".
        val (before, after) = which.extra.lead!!.lines().let { it[1].removePrefix("- ") to it[2].removePrefix("+ ") }
        val broken = project.resolve("src/price.js").readText().replaceFirst(before, after)
        // Each offered test file except none is run on the broken source, and the ones that fail
        // form the expected key, or none if every file passes.
        val failing = which.options.filter { it.id != "none" && !passes("test/${it.label}", broken) }.map { it.id }
        assertEquals(failing.ifEmpty { listOf("none") }, which.key)

        val fill = questions.first { it.kind == "fill_in" }
        val task = fill.extra.task!!
        // Task lines are 1-based and inclusive, so subList runs from startLine - 1 up to endLine.
        val original = project.resolve(task.file).readLines().subList(task.startLine - 1, task.endLine).joinToString("\n")
        // The unchanged original code passes the project's tests.
        assertTrue(manager.answer(quiz.id, fill.id, Answer(code = original)).run!!.passed)
        val retaken = manager.retake(quiz.id).id
        // On the retake, an answer without code is refused with 400.
        assertEquals(400, assertFailsWith<WorkspaceException> { manager.answer(retaken, fill.id, Answer()) }.status)
        // Without the rate multiplier, tax(2000) returns 2000 instead of 4000, so tax.test.js
        // fails.
        assertFalse(manager.answer(retaken, fill.id, Answer(code = original.replace("total * rate", "total"))).run!!.passed)
    }

    @Test
    fun `a written test is right when it catches the change`() = runBlocking {
        val drills = TestDrills(Sandbox(dir.resolve("box"), ToolchainTestRunner()), project)
        val text = project.resolve("src/price.js").readLines()
        val b = Breakable(CodeMapManager(workspace).current().files.getValue("src/price.js"), "discount", 1, 6, text.subList(0, 6).joinToString("\n"), "javascript", emptyList())
        // Picks the mutation that turns >= 100 into > 100, which only an input of exactly 100
        // tells apart.
        val m = Mutations.of("src/price.js", 1, b.text.lines()).first { it.after.contains("> 100") }
        val q = assertNotNull(drills.writeTest("w1", b, m, "test/discount.test.js", 1).question)
        val header = "const test = require('node:test');\nconst assert = require('node:assert');\nconst { discount } = require('../src/price.js');\n"
        // discount(100) is 90 on the original but 100 after the change, so this test catches it
        // and is graded right.
        assertTrue(drills.grade(q, header + "test('at 100', () => assert.strictEqual(discount(100), 90));\n", b).first)
        // At 200 both versions give 190, so this test misses the change and is graded wrong.
        assertFalse(drills.grade(q, header + "test('at 200', () => assert.strictEqual(discount(200), 190));\n", b).first)
    }

    @Test
    fun `the sandbox's rules`() = runBlocking {
        val runner = ToolchainTestRunner(limit = 1.seconds)
        project.resolve("test/slow.test.js").writeText("require('node:test')('slow', async () => { await new Promise(r => setTimeout(r, 20000)); });\n")
        // The slow test waits 20 seconds against a limit of 1 second.
        assertTrue(runner.run(project, listOf("package.json"), listOf("test/slow.test.js"))!!.timedOut)

        project.resolve("test/broken.test.js").writeText("require('node:test')('broken', () => { throw new Error('no'); });\n")
        val drills = TestDrills(Sandbox(dir.resolve("box"), ToolchainTestRunner()), project)
        val b = Breakable(CodeMapManager(workspace).current().files.getValue("src/price.js"), "discount", 1, 6, project.resolve("src/price.js").readLines().subList(0, 6).joinToString("\n"), "javascript", emptyList())
        val m = Mutations.of("src/price.js", 1, b.text.lines()).first()
        // When one of the candidate tests fails even on the unbroken code, no which-test question
        // is made.
        assertNull(drills.whichTest("t1", b, m, listOf("test/broken.test.js", "test/discount.test.js")).question)

        val small = Sandbox(dir.resolve("small"), ToolchainTestRunner(), maxFiles = 2)
        // A project larger than maxFiles = 2 is refused with TooLarge, and the box folder is left
        // missing or empty.
        assertFailsWith<Sandbox.TooLarge> { small.run(project, listOf("test/discount.test.js")) }
        assertFalse(dir.resolve("small").exists() && Files.list(dir.resolve("small")).use { it.findAny().isPresent })

        // A linked dependency folder leads back to the project, so a change under it is refused.
        project.resolve("node_modules").createDirectories()
        assertFailsWith<IllegalArgumentException> { Sandbox(dir.resolve("box3"), ToolchainTestRunner()).run(project, listOf("test/discount.test.js"), mapOf("node_modules/left.js" to "x")) }

        // A repository is made so that the .gitignore written next takes effect.
        ProcessBuilder("git", "init", "-q").directory(project.toFile()).start().waitFor()
        project.resolve(".gitignore").writeText("secret.txt\n")
        project.resolve("secret.txt").writeText("x")
        // sync leaves out ignored files, so secret.txt is neither listed nor copied.
        assertFalse("secret.txt" in Sandbox(dir.resolve("box2"), ToolchainTestRunner()).sync(project, dir.resolve("copy")))
        assertFalse(dir.resolve("copy/secret.txt").exists())
    }

    @Test
    fun `a Python test starter keeps the module docstring whole`() {
        val like = "\"\"\"Tests of the prices.\n\nEach rule has a case.\n\"\"\"\nfrom shop.price import discount\n\n\ndef test_discount():\n    assert discount(100) == 90\n"
        // The starter keeps everything before the first test function, the whole docstring and the
        // import included.
        assertTrue(TestFileNames.plan("tests/test_price.py", like, "discount", 1)!!.starter.startsWith(like.substringBefore("\n\n\ndef")))
    }

    companion object {
        fun write(root: Path) {
            fun file(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
            // The test script runs node --test, the same command that passes() uses.
            file("package.json", """{ "name": "shop", "version": "1.0.0", "scripts": { "test": "node --test" } }""")
            // discount takes 10 off from 100 upward, shipping is free above 50 except at 999, and
            // tax doubles above 1000, so tax(2000) is 4000.
            file("src/price.js", """
                function discount(total) {
                    if (total >= 100) {
                        return total - 10;
                    }
                    return total;
                }

                function shipping(total) {
                    if (total > 50 && total !== 999) {
                        return 0;
                    }
                    return 5;
                }

                function tax(total) {
                    const rate = total > 1000 ? 2 : 1;
                    return total * rate;
                }

                module.exports = { discount, shipping, tax };
            """)
            // head is the shared test prelude, and tax.test.js swaps its import for tax.
            val head = "const test = require('node:test');\nconst assert = require('node:assert');\nconst { discount, shipping } = require('../src/price.js');\n"
            file("test/discount.test.js", head + "test('discount at 100', () => assert.strictEqual(discount(100), 90));\ntest('none below', () => assert.strictEqual(discount(99), 99));")
            file("test/price.test.js", head + "test('big order', () => assert.strictEqual(discount(500), 490));\ntest('free shipping', () => assert.strictEqual(shipping(60), 0));")
            file("test/tax.test.js", head.replace("discount, shipping", "tax") + "test('tax', () => { assert.strictEqual(tax(10), 10); assert.strictEqual(tax(2000), 4000); });")
            // shipping(50) is 5 and shipping(51) is 0, which pins the > 50 boundary.
            file("test/shipping.test.js", head + "test('paid shipping', () => assert.strictEqual(shipping(50), 5));\ntest('free above', () => assert.strictEqual(shipping(51), 0));")
        }
    }
}
