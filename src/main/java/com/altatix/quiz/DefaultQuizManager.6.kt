package com.altatix.quiz

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.QuizChoiceBlock
import com.altatix.client.response.block.QuizCodeBlock
import com.altatix.client.response.block.QuizLineBlock
import com.altatix.client.response.block.QuizOrderBlock
import com.altatix.client.response.block.QuizSnippetBlock
import com.altatix.client.response.quiz.QuizAnswerResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The process clock. */
private val wallClock: () -> Long = { System.currentTimeMillis() }

/**
 * Runs quizzes over the code map: serves questions, grades answers and builds the result.
 */
class DefaultQuizManager(
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    private val clock: () -> Long = wallClock
) : QuizManager,
    AutoCloseable by codemap {
    override suspend fun answer(
        quizId: String,
        questionId: String,
        answer: Answer
    ): QuizAnswerResponse {
        val root = root()
        // A quiz belonging to another folder gets the same 404 as a missing one.
        val quiz = runInterruptible(Dispatchers.IO) { store.quiz(quizId) }
            ?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such quiz in this folder")
        val question = quiz.questions.firstOrNull { it.id == questionId }
            ?: throw WorkspaceException(404, "No such question")
        // Reject an already-answered question before grading.
        if (runInterruptible(Dispatchers.IO) { store.answersOf(quizId) }.any { it.questionId == questionId }) {
            throw WorkspaceException(409, "That question was answered already")
        }
        // A written answer is graded from a test run, not a string match.
        val run = if (question.kind in QuestionKinds.WRITTEN) {
            // A written answer without code is refused before anything is graded or stored.
            val code = answer.code ?: throw WorkspaceException(400, "Write the code first.")
            graded(root, question, code)
        } else {
            null
        }
        // The run decides written kinds; every other kind goes to Grader.
        val correct = run?.passed ?: Grader.correct(question, answer)
        // One clock read stamps both the answer time in the row and the seconds spent:
        // time from this question's turn (previous answer, else quiz start) to now.
        val map = codemap.current()
        val now = clock()
        val given = QuestionKinds.of(question.kind).given(answer)
        val kept = runInterruptible(Dispatchers.IO) {
            // Read in the same block as the write, so the previous answer is the latest one
            // stored. Example: quiz started at 1000, last answer at 4000, now 9000, giving 5000.
            val since = store.answersOf(quizId).maxOfOrNull { it.answeredAt } ?: quiz.startedAt
            store.answer(
                root,
                StoredAnswer(
                    quizId = quizId,
                    questionId = questionId,
                    subject = question.subject,
                    kind = question.kind,
                    correct = correct,
                    answeredAt = now,
                    fileHash = map.files[question.subject]?.hash,
                    factKey = question.factKey,
                    given = given,
                    secondsSpent = (now - since).coerceAtLeast(0L)
                )
            )
        }
        // The earlier check and this write are separate store calls, so a second answer can land
        // in between while grading runs; a false from the store is reported as the same 409.
        if (!kept) throw WorkspaceException(409, "That question was answered already")
        // Built after the write, so the result already counts this answer.
        val result = runInterruptible(Dispatchers.IO) { this.result(quiz, now) }
        return QuizAnswerResponse(
            questionId = questionId,
            correct = correct,
            expected = question.key,
            explanation = question.explanation,
            chapter = question.chapter,
            subject = question.subject,
            evidence = evidence(question),
            result = result,
            commit = question.extra.commit,
            learn = question.extra.learn,
            run = run
        )
    }

    /**
     * The block the client shows for a question, shaped by the question's kind.
     */
    private fun block(q: Question): Block {
        val snippet = q.extra.snippet
        val task = q.extra.task
        val kind = QuestionKinds.of(q.kind)
        // Order matters. A snippet kind without a snippet skips the line branch and ends up as
        // ORDER or choice, and a code kind without a task falls through the same way.
        return when {
            // A snippet question shows the snippet's own code.
            kind.snippet && snippet != null -> QuizSnippetBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = snippet.file,
                language = snippet.language,
                startLine = snippet.startLine,
                text = snippet.text
            )

            // A code question shows the task's starter and note.
            kind.form == AnswerForm.CODE && task != null -> QuizCodeBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = task.file,
                language = task.language,
                starter = task.starter,
                note = task.note
            )

            // Which line carries the fact: the file falls back to the subject.
            kind.form == AnswerForm.LINE && !kind.snippet -> QuizLineBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = q.file ?: q.subject,
                startLine = q.startLine,
                endLine = q.endLine
            )

            // Arrange the lines: the options are the lines to put in order.
            kind.form == AnswerForm.ORDER -> QuizOrderBlock(
                questionId = q.id,
                prompt = q.prompt,
                lines = q.options
            )

            else -> QuizChoiceBlock(
                questionId = q.id,
                prompt = q.prompt,
                options = q.options
            )
        }
    }
}
