/*
 * Tests the topics a quiz can focus on. The first test adds a require call to the pricing Tax.kt,
 * which makes "validation" appear. It then starts quizzes on that topic and on an absent one, and
 * reads the "missing" text and the results. The second test opens a tiny project where the code
 * map finds "config" but the manager must not offer it.
 */
package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The topics a quiz can focus on. */
class TopicsTest {
    private val dir: Path = Files.createTempDirectory("topics")
    /**
     * The project is written here but only opened after the test edits it, so the index sees the
     * edit.
     */
    private val folder: Path = dir.resolve("project").also { CodeQuizTest.write(it) }
    private val workspace = WorkspaceManager()
    private val manager by lazy { DefaultQuizManager.create(dir.resolve("data"), workspace, CodeMapManager(workspace)) }

    @AfterTest
    fun close() {
        manager.close()
        workspace.close()
    }

    @Test
    fun `a topic found in the code is offered, and a quiz on it counts its questions`() = runBlocking {
        val tax = folder.resolve("src/pricing/Tax.kt")
        // The guard is inserted before the line starting "    return round(". If that text is
        // absent, replace leaves the file unchanged.
        tax.writeText(tax.readText().replace("    return round(", "    require(price >= 0) { \"negative\" }\n    return round("))
        workspace.open(folder)
        // An empty path with folder = true asks about the whole opened folder.
        val validation = manager.topics("", folder = true).topics.single { it.id == "validation" }
        assertEquals(1, validation.files)
        assertTrue(validation.questions > 0)

        val quiz = manager.start("", folder = true, length = 5, seed = 9, topics = listOf("validation"))
        // The missing text carries a sentence such as "3 of 5 are about validation"; the number is
        // taken from group 1.
        val focused = Regex("(\\d+) of 5 are about validation").find(quiz.missing!!)!!.groupValues[1].toInt()
        val subjects = stored(dir.resolve("data"), quiz.id)
        // The focused count must be at least one and no more than the stored questions whose
        // subject is Tax.kt.
        assertTrue(focused in 1..subjects.count { it.subject == "src/pricing/Tax.kt" }, quiz.missing)
        assertEquals(listOf("Validation"), manager.results().single().topicTitles)

        // The same seed is used with a topic the code lacks. No "are about" sentence appears, and
        // the result lists no topics.
        val other = manager.start("", folder = true, length = 5, seed = 9, topics = listOf("caching"))
        assertTrue("are about" !in other.missing.orEmpty(), other.missing)
        assertEquals(emptyList(), manager.results().first { it.id == other.id }.topics)
    }

    @Test
    fun `a topic with no questions is not offered`() = runBlocking {
        val small = dir.resolve("small")
        mapOf(
            "src/A.kt" to "fun a(): Int {\n    return b() + 1\n}\n",
            "src/B.kt" to "fun b(): Int {\n    return 2\n}\n",
            "docs/Settings.kt" to "val settings = \"x\"\n",
            "src/cart.js" to "const { priceOf } = require('./price');\n",
        ).forEach { (path, text) -> small.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
        workspace.open(small)
        val found = CodeMapManager(workspace).topics("", true).map { it.topic.id }
        assertTrue("config" in found)
        assertTrue("validation" !in found, "a module import is not validation")
        // The code map finds config, but the manager drops it because no question can be made on
        // it.
        assertTrue(manager.topics("", folder = true).topics.none { it.id == "config" })
    }
}
