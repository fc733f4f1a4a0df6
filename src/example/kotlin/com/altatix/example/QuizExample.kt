/*
 * Runs a quiz end to end from the command line. It opens the folder in a WorkspaceManager and
 * builds a DefaultQuizManager over a new temporary directory, the code map and AiModels. It starts
 * a preparation and follows manager.live until that preparation stops running. Each question of
 * the made quiz is printed by show, one line of standard input is turned into an Answer of the
 * shape its block needs, and the verdict from manager.answer is printed. The manager is closed by
 * use before the workspace is closed, so preparing and answering both happen while the folder is
 * open.
 */
package com.altatix.example

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.QuizChoiceBlock
import com.altatix.client.response.block.QuizCodeBlock
import com.altatix.client.response.block.QuizLineBlock
import com.altatix.client.response.block.QuizOrderBlock
import com.altatix.client.response.block.QuizSnippetBlock
import com.altatix.client.response.block.TextBlock
import com.altatix.client.response.quiz.QuizAnswerResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.quiz.Answer
import com.altatix.quiz.DefaultQuizManager
import com.altatix.stub.StandInChatModel
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Opens the folder given on the command line, prepares a quiz on the tracks given (default code),
 * printing each stage, then asks each question and reads one answer a line from standard input. Sensei is
 * the stand-in model of stubs/, which drafts from what it is shown.
 *
 * Usage: QuizExample FOLDER [TRACK…]
 */
fun main(args: Array<String>) = runBlocking {
    // The first argument is required: without it, error throws with the usage line. The path is
    // made absolute before the folder is opened.
    val folder = Path.of(args.firstOrNull() ?: error("Usage: QuizExample FOLDER [TRACK…]")).toAbsolutePath()
    // Every argument after the folder is a track, so `QuizExample src` and `QuizExample src code`
    // both ask for the single track code.
    val tracks = args.drop(1).ifEmpty { listOf("code") }
    val workspace = WorkspaceManager().apply { open(folder) }
    val models = AiModels(AiSettings("stand-in"), StandInChatModel())
    // The manager gets a directory newly made by createTempDirectory, so each run hands it a
    // different, empty directory.
    val manager = DefaultQuizManager.create(Files.createTempDirectory("quiz-example"), workspace, CodeMapManager(workspace), models)
    manager.use {
        // Preparation is only started here; its progress arrives through manager.live below.
        manager.prepare("", folder = true, length = 5, tracks = tracks)
        // Each stage change and each read the model asked for, printed once as live reports it.
        val shown = mutableSetOf<String>()
        // first suspends until the predicate holds, and the predicate prints every progress it is
        // given. The first non-null progress whose status is not running ends the wait, so the !!
        // cannot fail, because the predicate is false for null.
        val end = manager.live.first { p ->
            val lines = p?.stages.orEmpty().filter { it.status != "pending" }
                .map { "[${it.status}] ${it.title}${if (it.detail.isNotEmpty()) ": ${it.detail}" else ""}" } +
                p?.reads.orEmpty().map { "  read: $it" }
            // shown.add returns false for a line already printed, so a stage is printed again only
            // when its status or detail changes: a stage going from running to done prints two
            // lines.
            lines.filter { shown.add(it) }.forEach(::println)
            p != null && p.status != "running"
        }!!
        end.note?.let { println("Note: $it") }
        // A finished preparation with no quizId stops the run, naming its reason or, when that is
        // null, its final status.
        val quizId = end.quizId ?: error("The quiz was not made: ${end.reason ?: end.status}")
        for (q in manager.quiz(quizId).questions.map { it.response }) {
            println()
            // Only the text blocks of the lead are printed; lead blocks of other kinds are
            // skipped.
            q.lead.forEach { if (it is TextBlock) println(it.text) }
            show(q.question)
            // A refusal (such as written code whose file cannot be read) is shown, and the question asked again.
            var back: QuizAnswerResponse? = null
            // The loop ends only once answer returns a response.
            while (back == null) {
                print("> ")
                // readlnOrNull gives null at end of input; given then becomes empty and is still
                // sent once.
                val line = readlnOrNull()
                val given = line?.trim().orEmpty()
                // The Answer field follows the block kind. A code question reads the typed path,
                // with null code when that is not a readable regular file. Line and snippet
                // questions take an integer, or null when the text is not a number. An order
                // question splits the text on whitespace, so "b a c" gives [b, a, c]. Any other
                // block takes the text as a choice id.
                val answer = when (q.question) {
                    is QuizCodeBlock ->
                        Answer(code = Path.of(given).takeIf { Files.isRegularFile(it) && Files.isReadable(it) }?.let(Files::readString))
                    is QuizLineBlock, is QuizSnippetBlock -> Answer(line = given.toIntOrNull())
                    is QuizOrderBlock -> Answer(order = given.split(Regex("\\s+")))
                    else -> Answer(choice = given)
                }
                back = try {
                    manager.answer(quizId, q.id, answer)
                } catch (e: WorkspaceException) {
                    println(e.message)
                    // At end of input a refusal is rethrown instead of asking again forever;
                    // otherwise null keeps the loop going.
                    if (line == null) throw e
                    null
                }
            }
            // expected is printed as its items joined by spaces, such as the ids in order for an
            // order question.
            println(if (back.correct) "Right." else "Wrong: the answer is ${back.expected.joinToString(" ")}.")
            // A test run, when the response has one, is shown by its summary only.
            back.run?.let { println(it.summary) }
            println(back.explanation)
            // When the response carries a result, the quiz totals are printed after the
            // explanation.
            back.result?.let { println("\nResult: ${it.right} of ${it.total}, ${it.score} (${it.rank})") }
        }
        // The folder score is read once, after every question has been answered.
        val score = manager.score("")
        println("Folder score: ${score.score} (${score.rank}), coverage ${score.coverage}%")
    }
    // The workspace is closed only after use has closed the manager.
    workspace.close()
}

/** Prints a question as its block shows it. */
private fun show(block: Block) {
    // Each question kind is printed with a hint for what to type; any other block is printed by
    // its toString.
    when (block) {
        is QuizChoiceBlock -> {
            println(block.prompt)
            // The detail of an option is added in parentheses only when it is not null.
            block.options.forEach { println("  ${it.id}) ${it.label}${it.detail?.let { d -> " ($d)" } ?: ""}") }
        }
        is QuizOrderBlock -> {
            println(block.prompt + " (type the ids in order)")
            block.lines.forEach { println("  ${it.id}) ${it.label}") }
        }
        is QuizLineBlock -> println("${block.prompt} (${block.file}, lines ${block.startLine}-${block.endLine}; type a line number)")
        is QuizSnippetBlock -> {
            println(block.prompt + " (type a line number)")
            // Snippet lines are numbered from startLine: a snippet starting at 40 prints 40:, 41:
            // and so on, the same numbers the answer is typed in.
            block.text.lines().forEachIndexed { i, l -> println("${block.startLine + i}: $l") }
        }
        is QuizCodeBlock -> {
            // A code question shows its note and starter; the answer is the path of a file, which
            // the loop above reads.
            println("${block.prompt}\n${block.note}\nStarter for ${block.file}:\n${block.starter}\n(type the path of a file holding your code)")
        }
        else -> println(block)
    }
}
