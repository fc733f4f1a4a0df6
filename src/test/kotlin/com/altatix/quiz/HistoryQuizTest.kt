/*
 * Checks the history and incidents tracks of DefaultQuizManager against a repository built by
 * TestRepo, comparing each key with what the git command line reports for the same file. The
 * manager is lazy, so a test can set incidents and fill the repository before the workspace opens
 * and the manager is made. IncidentSource.NONE applies whenever a test sets no source of its own.
 */
package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.incident.QuizIncident
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** History and incidents tracks over a repository the test makes, checked against what git says. */
class HistoryQuizTest {
    private val dir: Path = Files.createTempDirectory("history-quiz")
    private val repo = TestRepo(dir.resolve("repo"))
    private val workspace = WorkspaceManager()
    private var incidents = IncidentSource.NONE
    /**
     * The folder is opened inside the lazy block, so the workspace sees the repository only after
     * the test has written it.
     */
    private val manager by lazy {
        workspace.open(repo.root)
        DefaultQuizManager.create(dir.resolve("data"), workspace, CodeMapManager(workspace), incidents = incidents)
    }

    @AfterTest
    fun close() {
        manager.close()
        workspace.close()
    }

    /**
     * Maps the option ids in the key to their labels.
     */
    private fun label(q: Question) = q.options.filter { it.id in q.key }.map { it.label }

    @Test
    fun `history questions have the keys git gives, and are graded`() = runBlocking {
        repo.cart()
        val quiz = manager.start("src", folder = true, length = 20, seed = 5, tracks = listOf("history"))
        val questions = stored(dir.resolve("data"), quiz.id)
        assertTrue(questions.map { it.kind }.toSet().containsAll(listOf("history_order", "history_cochange", "history_expert", "history_line")), questions.map { it.kind + " " + it.subject }.toString())
        for (q in questions) {
            val file = q.subject
            // history_order expects the file's commit subjects oldest first, keeping only those
            // offered; history_cochange expects the other file of the Cart.kt and Price.kt pair;
            // and every history_line key must blame to the question's commit.
            when (q.kind) {
                "history_order" -> assertEquals(
                    repo.git("log", "--reverse", "--format=%s", "--", file).lines().filter { it in q.options.map { o -> o.label } },
                    q.key.map { k -> q.options.first { it.id == k }.label },
                )
                "history_cochange" -> assertEquals(listOf(if (file.endsWith("Cart.kt")) "Price.kt" else "Cart.kt"), label(q))
                "history_expert" -> {
                    // The expert is the author who owns the most blamed lines, counted from the
                    // author lines of the --line-porcelain output.
                    val authors = repo.git("blame", "--line-porcelain", file).lines().filter { it.startsWith("author ") }.groupingBy { it.removePrefix("author ") }.eachCount()
                    assertEquals(listOf(authors.maxBy { it.value }.key), label(q))
                }
                "history_line" -> q.key.forEach { assertEquals(q.extra.commit!!.sha, repo.blamed(file, it.toInt())) }
                "history_why" -> {
                    // The answer to history_why is the subject of the commit that last changed
                    // most lines of the evidence range.
                    val lines = (q.evidence.startLine..q.evidence.endLine).map { repo.blamed(file, it) }
                    val top = lines.groupingBy { it }.eachCount().maxBy { it.value }.key
                    assertEquals(listOf(repo.git("log", "-1", "--format=%s", top).trim()), label(q))
                }
            }
        }
        val q = questions.first { it.kind == "history_expert" }
        val back = manager.answer(quiz.id, q.id, Answer(choice = q.key.single()))
        assertTrue(back.correct)
        assertEquals(q.key, back.expected)
    }

    @Test
    fun `a fix commit and a confirmed case become incident questions`() = runBlocking {
        repo.cart()
        incidents = IncidentSource { listOf(QuizIncident("c1", "Prices off", "Totals are wrong", "the price is cut", "src/Price.kt", 2, 0L)) }
        val questions = stored(dir.resolve("data"), manager.start("src", folder = true, length = 5, seed = 1, tracks = listOf("incidents")).id)
        // The factKey prefix separates fix-commit questions (fix|) from confirmed-case questions
        // (case| plus the case id).
        val fix = questions.single { it.factKey.startsWith("fix|") }
        assertEquals("src/Cart.kt", fix.subject)
        val sha = repo.git("log", "-1", "--format=%H", "--grep=Fix crash").trim()
        // Each keyed line of the fix question was last changed by the commit whose message
        // contains "Fix crash".
        fix.key.forEach { assertEquals(sha, repo.blamed("src/Cart.kt", it.toInt())) }
        val case = questions.single { it.factKey == "case|c1" }
        assertEquals("src/Price.kt" to listOf("1", "2", "3"), case.subject to case.key)
    }

    @Test
    fun `outside a repository there is a note, and a failing incident source fails nothing`() = runBlocking {
        repo.write(mapOf("src/A.kt" to "fun a(): Int {\n    return b() + 1\n}", "src/B.kt" to "fun b(): Int {\n    return c()\n}", "src/C.kt" to "fun c(): Int {\n    return 2\n}"))
        // The source throws on every call, yet start still returns a quiz.
        incidents = IncidentSource { error("The incident service is down") }
        val quiz = manager.start("", folder = true, length = 3, seed = 1, tracks = listOf("code", "history", "incidents"))
        assertTrue(quiz.questions.isNotEmpty() && quiz.questions.none { it.track != "code" })
        // missing carries a note for each track that could not be built, here because the folder
        // has no repository.
        assertTrue("not in a Git repository" in quiz.missing!!, quiz.missing)
    }
}
