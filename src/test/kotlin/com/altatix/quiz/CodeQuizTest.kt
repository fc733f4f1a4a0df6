/*
 * Drives DefaultQuizManager end to end on the code track over eight files written by write(),
 * whose call graph is spelled out in CALLS and CALLED so that keys can be checked against known
 * facts. Each test instance gets a fresh temporary directory that holds the project and a separate
 * data folder for stored quizzes, and stored() reads back the saved questions with their keys.
 * right() builds the correct Answer for any question from its key and the answer form of its kind.
 * close() shuts the manager before the workspace it was created over.
 */
package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A code-track quiz over a small folder of Kotlin and Python files that call each other across files. */
class CodeQuizTest {
    private val dir: Path = Files.createTempDirectory("code-quiz")
    /**
     * write runs as this property is set, so the files exist before the workspace opens the folder
     * on the next line.
     */
    private val folder: Path = dir.resolve("project").also { write(it) }
    private val workspace = WorkspaceManager().apply { open(folder) }
    /**
     * The data folder sits beside the project, not inside it, so stored quizzes never become part
     * of the mapped code.
     */
    private val manager = DefaultQuizManager.create(dir.resolve("data"), workspace, CodeMapManager(workspace))

    @AfterTest
    fun close() {
        manager.close()
        workspace.close()
    }

    /**
     * A LINE key holds a line number as text, an ORDER key is the whole sequence, and every other
     * form takes the first key as the chosen option.
     */
    private fun right(q: Question): Answer = when (QuestionKinds.of(q.kind).form) {
        AnswerForm.LINE -> Answer(line = q.key.first().toInt())
        AnswerForm.ORDER -> Answer(order = q.key)
        else -> Answer(choice = q.key.first())
    }

    @Test
    fun `a code quiz is taken, graded, reviewed, retaken and scored`() = runBlocking {
        // A fixed seed keeps the chosen questions the same from run to run.
        val quiz = manager.start("", folder = true, length = 5, seed = 7)
        assertEquals(5, quiz.questions.size)
        val questions = stored(dir.resolve("data"), quiz.id)
        // Only the first question gets an answer that fits no form, so four of the five answers
        // are right.
        questions.forEachIndexed { i, q ->
            val answer = if (i == 0) Answer(choice = "wrong", line = -1, order = listOf("x")) else right(q)
            val back = manager.answer(quiz.id, q.id, answer)
            assertEquals(i != 0, back.correct, "${q.kind}: ${q.prompt}")
            assertEquals(q.key, back.expected)
            // The result appears with the fifth answer: 4 right out of 5 gives a score of 80, that
            // is 4 * 100 / 5.
            if (i == 4) assertEquals(listOf(4, 5, 80), back.result!!.let { listOf(it.right, it.total, it.score) })
        }
        val review = manager.quiz(quiz.id)
        assertEquals(listOf(false, true, true, true, true), review.questions.map { it.correct })
        // missed lists the prompts of the questions answered wrongly.
        assertEquals(listOf(questions[0].prompt), review.result!!.missed)

        val again = manager.retake(quiz.id)
        // A retake keeps the same question ids, and each question is marked as asked again.
        assertEquals(quiz.questions.map { it.id }, again.questions.map { it.id })
        assertTrue(again.questions.all { it.again })

        val results = manager.results()
        // Results come newest first, and the unanswered retake shows as unfinished with a score of
        // 0.
        assertEquals(listOf(again.id, quiz.id), results.map { it.id })
        assertEquals(listOf(false to 0, true to 80), results.map { it.finished to it.score })
        assertEquals(5, manager.score("").answered)
        val stats = manager.stats("")
        // Stats count only the finished quiz but all five answers, with an accuracy of 80.
        assertEquals(listOf(1, 5, 80), listOf(stats.quizzesFinished, stats.answersTotal, stats.accuracy))
    }

    @Test
    fun `each code question's key is what the code says`() = runBlocking {
        // Asking for 100 questions exceeds what the folder offers, so every kind of the code track
        // appears.
        val quiz = manager.start("", folder = true, length = 100, seed = 3)
        val questions = stored(dir.resolve("data"), quiz.id)
        assertEquals(QuestionKinds.BY_TRACK.getValue("code").toSet(), questions.map { it.kind }.toSet())
        for (q in questions) {
            // keyed holds the labels of the options whose ids are in the key.
            val keyed = q.options.filter { it.id in q.key }.map { it.label }
            // For order questions, each consecutive pair of the keyed labels, cut at the first
            // '(', must be a function followed by one it calls according to CALLED.
            when (q.form) {
                "who_calls" -> assertTrue(CALLS.getValue(keyed.single()).contains(name(q.subject)), q.prompt)
                "what_calls" -> assertTrue(CALLS.getValue(name(q.subject)).contains(keyed.single()), q.prompt)
                "not_called" -> assertTrue(keyed.single() !in CALLS.getValue(name(q.subject)), q.prompt)
                "which_file" -> assertEquals(name(q.subject), keyed.single())
                "folder" -> assertEquals(q.subject.substringBeforeLast('/').substringAfterLast('/'), keyed.single())
                "find_call", "find_declaration" -> {
                    // The regex takes the last name written with "()" in the prompt, which must
                    // appear on the keyed line; the key counts lines from 1, so 1 is subtracted to
                    // index into readLines.
                    val called = Regex("(\\w+)\\(\\)[^(]*$").find(q.prompt.removeSuffix("."))!!.groupValues[1]
                    assertTrue(called in folder.resolve(q.subject).readLines()[q.key.first().toInt() - 1], q.prompt)
                }
                "order" -> q.key.map { k -> q.options.first { it.id == k }.label.substringBefore('(') }
                    .zipWithNext().forEach { (a, b) -> assertTrue(b in CALLED.getValue(a), q.explanation) }
            }
        }
    }

    @Test
    fun `the rules the job rests on`() = runBlocking {
        // Even with a length of 0, a quiz over src comes back with 3 questions.
        assertEquals(3, manager.start("src", folder = true, length = 0, seed = 1).questions.size)
        val quiz = manager.start("src/shop/Checkout.kt", folder = false, length = 3, seed = 1)
        val q = stored(dir.resolve("data"), quiz.id).first()
        manager.answer(quiz.id, q.id, right(q))
        // Answering the same question a second time is refused with status 409.
        assertEquals(409, assertFailsWith<WorkspaceException> { manager.answer(quiz.id, q.id, right(q)) }.status)

        val before = manager.results().size
        // A scope that does not exist is refused with 409 and stores no quiz, as the unchanged
        // results count shows.
        assertEquals(409, assertFailsWith<WorkspaceException> { manager.start("src/none", folder = true, length = 5) }.status)
        assertEquals(before, manager.results().size)

        // structure names the four folders under src.
        assertEquals(setOf("shop", "pricing", "store", "util"), manager.stats("src").structure.map { it.name }.toSet())

        // Once a different folder is open, the earlier quiz is not found and the call gives 404.
        workspace.open(dir.resolve("other").also { it.createDirectories() })
        assertEquals(404, assertFailsWith<WorkspaceException> { manager.quiz(quiz.id) }.status)
        // With no folder open at all, starting a quiz gives 404.
        WorkspaceManager().use { none ->
            DefaultQuizManager.create(dir.resolve("data2"), none, CodeMapManager(none)).use {
                assertEquals(404, assertFailsWith<WorkspaceException> { it.start("", true, 5) }.status)
            }
        }
    }

    private fun name(path: String) = path.substringAfterLast('/')

    companion object {
        /** Which files each file calls into. */
        val CALLS = mapOf(
            "Checkout.kt" to setOf("Price.kt", "Tax.kt", "Ledger.kt"),
            "Price.kt" to setOf("Numbers.kt"),
            "Tax.kt" to setOf("Numbers.kt"),
            "Ledger.kt" to setOf("Text.kt"),
            "Numbers.kt" to emptySet(),
            "Text.kt" to emptySet(),
            "report.py" to setOf("data.py"),
            "data.py" to emptySet(),
        )

        /** Which functions each function calls. */
        val CALLED = mapOf(
            "checkout" to setOf("priceOf", "applyTax", "save"),
            "priceOf" to setOf("basePrice", "round"),
            "applyTax" to setOf("round"),
            "save" to setOf("label"),
            "report" to setOf("load"),
            "load" to setOf("parse"),
        )

        // trimIndent strips the shared indentation of each raw string and a newline is appended,
        // so every file ends in one; parent folders are created first.
        fun write(root: Path) {
            fun file(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
            file("src/shop/Checkout.kt", """
                package shop

                fun checkout(items: Int): Int {
                    val price = priceOf(items)
                    val taxed = applyTax(price)
                    return save(taxed)
                }
            """)
            file("src/pricing/Price.kt", """
                package pricing

                fun priceOf(items: Int): Int {
                    val base = basePrice(items)
                    return round(base * 3)
                }

                fun basePrice(items: Int): Int {
                    return if (items > 10) items * 9 else items * 10
                }
            """)
            file("src/pricing/Tax.kt", """
                package pricing

                fun applyTax(price: Int): Int {
                    return round(price * 6 / 5)
                }
            """)
            file("src/store/Ledger.kt", """
                package store

                fun save(total: Int): Int {
                    println(label(total))
                    return total
                }
            """)
            file("src/util/Numbers.kt", """
                package util

                fun round(value: Int): Int {
                    return value / 10 * 10
                }
            """)
            file("src/util/Text.kt", """
                package util

                fun label(total: Int): String {
                    return "Total: " + total
                }
            """)
            // report.py imports load from data.py, which gives the one cross-file Python call.
            file("scripts/report.py", """
                from data import load


                def report(path):
                    rows = load(path)
                    return len(rows)
            """)
            file("scripts/data.py", """
                def load(path):
                    with open(path) as f:
                        return parse(f.read())


                def parse(text):
                    return text.splitlines()
            """)
        }
    }
}
