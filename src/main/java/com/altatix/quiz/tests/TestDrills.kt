/*
 * Builds three kinds of quiz question that are checked by running real tests: which test fails on
 * a mutated copy, a function to write back into an emptied body, and a new test to write. It also
 * grades the two coding kinds. Each builder first uses replaced to confirm that the symbol's
 * indexed span still matches the file under root. It then runs the chosen tests through the
 * sandbox on the unchanged code, and returns Drill.refused when any check fails. Sandbox runs take
 * a map from path to full replacement file text. grade reads the CodeTask stored on the question
 * and repeats the same splicing and runs against the learner's code.
 */
package com.altatix.quiz.tests

import com.altatix.client.response.block.QuizOption
import com.altatix.client.response.quiz.QuizTestRun
import com.altatix.quiz.CodeTask
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.TestOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * Questions about whether a function is tested, answered by running its
 * tests.
 *
 * All three refuse the same way: a drill that cannot be checked against a
 * test run does not become a question.
 */
class TestDrills(
    private val sandbox: Sandbox,
    private val root: Path,
) {

    /**
     * Asks which of [tests] fail on a copy of [c] broken by [m]; the key
     * comes from running each test on that copy.
     */
    suspend fun whichTest(
        id: String,
        c: Breakable,
        m: Mutation,
        tests: List<String>,
        prompt: String? = null,
        explanation: String? = null,
    ): Drill {
        // distinct comes before take so duplicates do not use up the slots: [a, a, b, c, d]
        // becomes [a, b, c].
        val asked = tests.distinct().take(MAX_TESTS)
        // The "none" option is added whatever happens, so a single test would leave only a
        // yes-or-no choice.
        if (asked.size < 2) {
            return Drill.refused("which_test needs at least two of the function's tests to choose from.")
        }
        // c.broken(m) gives the mutated span text, and replaced splices it into the current file.
        // It yields null when the lines on disk no longer equal c.text.
        val broken = replaced(c, c.broken(m))
            ?: return Drill.refused("${c.file.path} changed since it was indexed.")

        // All asked tests run together on the unchanged code. A null result means the sandbox
        // could not run them.
        val baseline = run(asked)
            ?: return Drill.refused("No toolchain the app knows runs ${asked.joinToString()}.")
        // A test that already fails cannot show that the mutation caused a failure.
        if (!baseline.passed) {
            return Drill.refused(
                "The tests ${asked.joinToString()} do not pass on the code as it is, so they cannot tell a broken copy apart."
            )
        }
        // Each test runs alone against the broken file so that a failure belongs to that test. A
        // null run counts as not failing.
        val fails = asked.filter { test ->
            val run = run(listOf(test), mapOf(c.file.path to broken))
            run != null && !run.passed
        }
        // Option ids are t1, t2 and so on, in the order of asked. The label is the file name, and
        // the third value is the directory part, which is empty when the path has no slash. "none"
        // always comes last.
        val options = asked.mapIndexed { i, test ->
            QuizOption("t${i + 1}", name(test), test.substringBeforeLast('/', ""))
        } + QuizOption("none", "None of them")
        val key = if (fails.isEmpty()) {
            listOf("none")
        } else {
            // Each option id is mapped back to its test: "t2" gives 2, which gives asked[1]. For
            // "none", toIntOrNull is null, the index becomes -1, and getOrNull returns null, which
            // is never in fails. The key therefore lists the failing tests' ids in option order.
            options.filter { it.id.removePrefix("t").toIntOrNull().let { n -> asked.getOrNull(n?.minus(1) ?: -1) } in fails }.map { it.id }
        }
        val said = if (fails.isEmpty()) {
            "None of them fails: nothing tests this. A test that does would have caught the change."
        } else {
            // Tests that did not fail are reported as still passing. With asked [x, y] and fails
            // [x], the text reads "x fails on the broken copy; y still passes."
            val rest = (asked - fails.toSet()).takeIf { it.isNotEmpty() }?.let { still ->
                "; ${still.joinToString { name(it) }} still pass${if (still.size == 1) "es" else ""}"
            } ?: ""
            "${fails.joinToString { name(it) }} fail${if (fails.size == 1) "s" else ""} on the broken copy$rest."
        }
        val where = name(c.file.path)
        // factKey is built from the path, name, mutated line and operator. The lead shows the
        // mutation as a one-line diff inside a fenced block tagged with the language.
        return Drill(
            question = Question(
                id = id,
                kind = "which_test",
                subject = c.file.path,
                chapter = "references",
                prompt = prompt ?: (
                    "Line ${m.line} of ${c.name} in $where was broken: " +
                        "${m.description}. Which of these tests fails?"
                ),
                options = options,
                key = key,
                evidence = Evidence(c.file.path, m.line, m.line),
                explanation = listOfNotNull(explanation, said).joinToString(" "),
                factKey = "which|${c.file.path}|${c.name}|${m.line}|${m.operator}",
                form = "which_test",
                about = Evidence(c.file.path, c.startLine, c.endLine),
                extra = QuestionExtra(
                    lead = "```${c.language ?: ""}\n- ${m.before.trim()}\n+ ${m.after.trim()}\n```"
                ),
            ),
        )
    }

    /**
     * The body is gone; the function goes back in and must pass its own
     * tests.
     */
    suspend fun fillIn(
        id: String,
        c: Breakable,
        tests: List<String>,
        prompt: String? = null,
        explanation: String? = null,
    ): Drill {
        // Same deduplication and cap as whichTest, but a single test is enough here.
        val asked = tests.distinct().take(MAX_TESTS)
        if (asked.isEmpty()) {
            return Drill.refused("fill_in needs the function's tests.")
        }
        // emptied is null when no opening delimiter is found or when it sits on the span's last
        // line.
        val emptied = emptied(c)
            ?: return Drill.refused("${c.name} has no body that can be taken out.")
        // without is the whole file with the emptied span spliced in, ready to be passed to the
        // sandbox.
        val without = replaced(c, emptied)
            ?: return Drill.refused("${c.file.path} changed since it was indexed.")

        val baseline = run(asked)
            ?: return Drill.refused("No toolchain the app knows runs ${asked.joinToString()}.")
        if (!baseline.passed) {
            return Drill.refused("The tests ${asked.joinToString()} do not pass on the code as it is.")
        }
        // A null run is refused along with a passing one: both leave no evidence that the tests
        // depend on the body.
        val empty = run(asked, mapOf(c.file.path to without))
        if (empty == null || empty.passed) {
            return Drill.refused(
                "The tests ${asked.joinToString()} still pass with ${c.name}'s body taken out: they would grade nothing."
            )
        }
        // The key stays empty. grade does the marking by splicing the learner's code over
        // startLine to endLine in task.file and running asked.
        return Drill(
            question = Question(
                id = id,
                kind = "fill_in",
                subject = c.file.path,
                chapter = "inside",
                prompt = prompt ?: (
                    "Write ${c.name} in ${name(c.file.path)} back. " +
                        "Its tests grade what you write."
                ),
                options = emptyList(),
                key = emptyList(),
                evidence = Evidence(c.file.path, c.startLine, c.endLine),
                explanation = explanation ?: "The function as it is, below.",
                factKey = "fill|${c.file.path}|${c.name}",
                form = "fill_in",
                about = Evidence(c.file.path, c.startLine, c.endLine),
                extra = QuestionExtra(
                    task = CodeTask(
                        mode = "replace",
                        file = c.file.path,
                        language = c.language,
                        starter = emptied,
                        note = "${asked.joinToString { name(it) }} run on your version of ${c.name}.",
                        tests = asked,
                        startLine = c.startLine,
                        endLine = c.endLine,
                    ),
                ),
            ),
        )
    }

    /**
     * Asks for a new test for [c], written beside the test file [like].
     *
     * Graded by being run: the test must pass on the code and fail on a
     * broken copy of [m].
     */
    suspend fun writeTest(
        id: String,
        c: Breakable,
        m: Mutation,
        like: String,
        n: Int,
        starter: String? = null,
        prompt: String? = null,
        explanation: String? = null,
    ): Drill {
        // like is resolved against root and must be a regular file.
        val likeText = disk(like)
            ?: return Drill.refused("$like is not a file.")
        // plan supplies the path of the new test file and its default starter. A null result ends
        // the drill.
        val where = TestFileNames.plan(like, likeText, c.name, n)
            ?: return Drill.refused("The quiz cannot name a test file beside $like.")

        // The broken copy the test must fail on has to be made from the file
        // as it was indexed.
        if (replaced(c, c.broken(m)) == null) {
            // The broken text is thrown away here. grade builds it again from disk, so this only
            // checks that this is still possible.
            return Drill.refused("${c.file.path} changed since it was indexed.")
        }
        // The existing test file runs alone on the unchanged code.
        val likeRun = run(listOf(like))
            ?: return Drill.refused("No toolchain the app knows runs $like.")
        if (!likeRun.passed) {
            return Drill.refused("$like does not pass on the code as it is.")
        }

        // The task runs only the new file, and it stores m so that grade can rebuild the broken
        // copy. A caller's starter overrides the planned one.
        return Drill(
            question = Question(
                id = id,
                kind = "write_test",
                subject = c.file.path,
                chapter = "references",
                prompt = prompt ?: (
                    "Write a test for ${c.name} in ${name(c.file.path)} " +
                        "that passes on the code and fails if line ${m.line} is broken " +
                        "(${m.description})."
                ),
                options = emptyList(),
                key = emptyList(),
                evidence = Evidence(c.file.path, c.startLine, c.endLine),
                explanation = explanation ?: (
                    "A test that pins ${c.name}'s behaviour catches this change before it ships."
                ),
                factKey = "write|${c.file.path}|${c.name}|${m.line}|${m.operator}",
                form = "write_test",
                about = Evidence(c.file.path, c.startLine, c.endLine),
                extra = QuestionExtra(
                    lead = "```${c.language ?: ""}\n- ${m.before.trim()}\n+ ${m.after.trim()}\n```",
                    task = CodeTask(
                        mode = "new_file",
                        file = where.path,
                        language = c.language,
                        starter = starter ?: where.starter,
                        note = "Your test runs beside ${name(like)}: " +
                            "on the code it must pass, on the broken copy it must fail.",
                        tests = listOf(where.path),
                        startLine = c.startLine,
                        endLine = c.endLine,
                        mutation = m,
                    ),
                ),
            ),
        )
    }

    /**
     * Run the learner's code in the sandbox and say what happened.
     *
     * Returns the graded result and the run itself.
     */
    suspend fun grade(
        q: Question,
        code: String,
        c: Breakable?,
    ): Pair<Boolean, QuizTestRun> {
        // Questions without a task, such as which_test, always grade as false here.
        val task = q.extra.task
            ?: return false to QuizTestRun(false, "This question has nothing to run.", "")

        // A replaced function is graded by running its tests on the file with
        // the learner's version spliced in.
        if (task.mode == "replace") {
            // A missing Breakable is reported in the same way as a changed file.
            c ?: return false to QuizTestRun(false, "${task.file} changed since the quiz was made: take a new quiz.", "")
            val body = replaced(c, code)
                ?: return false to QuizTestRun(false, "${task.file} changed since the quiz was made: take a new quiz.", "")
            val run = run(task.tests, mapOf(task.file to body))
                ?: return false to QuizTestRun(false, "The tests could not be run.", "")
            // The timeout message is used only when the run did not pass.
            return run.passed to runOf(run, run.passed, if (run.passed) "The tests pass on your version." else if (run.timedOut) "The tests ran too long and were stopped." else "The tests fail on your version.")
        }

        // A new test must pass on the code and fail on the broken copy.
        val right = run(task.tests, mapOf(task.file to code))
            ?: return false to QuizTestRun(false, "The test could not be run.", "")
        // The learner's code becomes the file at task.file, and only task.tests run, with no other
        // change.
        if (!right.passed) {
            return false to runOf(right, false, "Your test fails on the code as it is: it should pass there.")
        }

        // Without a stored mutation, passing on the code is enough.
        val mutation = task.mutation
            ?: return true to runOf(right, true, "Your test passes.")
        val target = c
            ?: return false to QuizTestRun(false, "${q.subject} changed since the quiz was made: take a new quiz.", "")
        // The broken copy is rebuilt from the current disk text, so it fails just as replaced does
        // when the span has moved or changed.
        val brokenSource = replaced(target, target.broken(mutation))
            ?: return false to QuizTestRun(false, "${target.file.path} changed since the quiz was made: take a new quiz.", "")
        // Both changes go into one run: the learner's test file and the mutated source file.
        val wrong = run(task.tests, mapOf(task.file to code, mutation.file to brokenSource))
            ?: return false to QuizTestRun(false, "The test could not be run.", "")
        // A test that still passes on the broken copy does not detect the mutation.
        return if (wrong.passed) {
            false to runOf(wrong, false, "Your test passes on the code, but also on the broken copy: it does not catch the change.")
        } else {
            // The reported duration covers both runs, so 400 ms on the code and 650 ms on the
            // broken copy give 1050 ms. Every other field comes from the broken run.
            true to runOf(
                wrong.copy(durationMs = right.durationMs + wrong.durationMs),
                true,
                "Your test passes on the code and fails on the broken copy: it catches the change.",
            )
        }
    }

    /**
     * Command, output and duration come from the outcome, and the verdict and summary come from
     * the caller.
     */
    private fun runOf(o: TestOutcome, passed: Boolean, summary: String): QuizTestRun =
        QuizTestRun(passed, summary, o.command, o.output, o.durationMs)

    /**
     * Keeps only the text after the last slash, or the whole path if it has none.
     */
    private fun name(path: String): String = path.substringAfterLast('/')

    /**
     * changes maps a path to its full new text. The empty default runs the code as it is on disk
     * under root.
     */
    private suspend fun run(tests: List<String>, changes: Map<String, String> = emptyMap()): TestOutcome? =
        sandbox.run(root, tests, changes)

    companion object {
        // Most tests a drill offers as options or runs.
        const val MAX_TESTS = 3

        /** Empty the body between the function's outer delimiters. `null` when it has none. */
        fun emptied(c: Breakable): String? {
            // Python is recognised only by the span's first line, so a span that begins with
            // anything else is treated as brace code.
            val lines = c.text.lines()
            // Python's body is the lines below the colon that ends the signature.
            val python = lines.first().trimStart().let { it.startsWith("def ") || it.startsWith("async def ") }
            // Finds the first line whose code part, before the comment marker, ends in an opening
            // brace, or in a colon for Python.
            val open = lines.indexOfFirst { line ->
                val code = line.substringBefore(if (python) "#" else "//").trimEnd()
                code.endsWith("{") || (python && code.endsWith(":"))
            }
            // Null when there is no opener, or when the opener is the last line and so has nothing
            // below it to remove.
            if (open < 0 || open >= lines.lastIndex) return null
            // The indent is copied from the first body line. If that line has no leading
            // whitespace, four spaces are used.
            val indent = lines.getOrNull(open + 1)?.takeWhile { it == ' ' || it == '\t' }.orEmpty().ifEmpty { "    " }
            // Python gets a line of three dots after the comment, so the emptied function still
            // has a statement in its body.
            val placeholder = if (python) "$indent# Write the body back.\n${indent}..." else "$indent// Write the body back."
            // For brace code, "fun f() {\n  return 1\n}" becomes "fun f() {\n  // Write the body
            // back.\n}". Python keeps no closing line.
            return if (python) {
                lines.subList(0, open + 1).joinToString("\n") + "\n" + placeholder
            } else {
                // The closing brace is taken to be the last line of the span.
                lines.subList(0, open + 1).joinToString("\n") + "\n" + placeholder + "\n" + lines.last()
            }
        }
    }

    /** Splice `with` over the symbol's span. `null` when the file changed underneath. */
    private suspend fun replaced(target: Breakable, with: String): String? {
        val text = disk(target.file.path) ?: return null
        val lines = text.lines()
        // endLine is 1-based and inclusive, so a file with fewer lines than endLine cannot hold
        // the span.
        if (lines.size < target.endLine) return null
        // The span must equal the indexed text exactly. Because String.lines splits on every
        // line-break style and rejoins with \n, the result always uses \n.
        if (lines.subList(target.startLine - 1, target.endLine).joinToString("\n") != target.text) return null
        return (lines.subList(0, target.startLine - 1) + with.lines() + lines.subList(target.endLine, lines.size))
            .joinToString("\n")
    }

    /**
     * The blocking file read runs on the IO dispatcher inside runInterruptible, so cancelling the
     * coroutine interrupts the read.
     */
    private suspend fun disk(path: String): String? = runInterruptible(Dispatchers.IO) {
        val file = root.resolve(path)
        // Null for a missing path, a directory or any other file that is not regular.
        if (Files.isRegularFile(file)) Files.readString(file) else null
    }
}
