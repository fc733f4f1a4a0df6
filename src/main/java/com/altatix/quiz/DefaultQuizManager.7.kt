package com.altatix.quiz

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.block.CodeBlock
import com.altatix.client.response.quiz.QuizResultResponse
import com.altatix.client.response.quiz.QuizTestRun
import com.altatix.codemap.CodeMapManager
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.tests.TestDrills
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class DefaultQuizManager(
    internal val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    private val sandbox: Sandbox?,
    private val notifier: Notifier
) : QuizManager, AutoCloseable {

    /** Runs the tests for a question's code in the sandbox. */
    private suspend fun graded(root: String, q: Question, code: String): QuizTestRun {
        val box = sandbox ?: throw WorkspaceException(503, "Tests cannot be run here.")
        // A question's own span prefers its about location over its evidence.
        val place = q.about ?: q.evidence
        val worked = q.extra.task
        val broken = if (worked == null) null else {
            // Replace tasks use the task's own file. Other tasks use the mutation's file, falling
            // back to the question's subject.
            val file = if (worked.mode == "replace") worked.file else worked.mutation?.file ?: q.subject
            // Falls back to the question's own span when the task's lines cannot be read.
            val work: CodeSpanResponse? = workspace.lines(file, worked.startLine, worked.endLine)
                ?: workspace.lines(place.file, place.startLine, place.endLine)
            when (work) {
                null -> null
                else -> (codemap.current().files[file])?.let {
                    Breakable(it, "", worked.startLine, worked.endLine, work.text, work.language, emptyList())
                }
            }
        }
        val told = notifier.begin(Work("quiz-tests", "Your code's tests", root))
        try {
            val graded = TestDrills(box, Path.of(root)).grade(q, code, broken).second
            told.done(graded.summary)
            return graded
        } catch (e: Exception) {
            // A cancellation is reported as cancelled rather than failed. Either way the exception
            // is rethrown to the caller.
            if (e is CancellationException) told.cancelled() else told.failed(FailureReason.of(e, "The tests could not be run."))
            throw e
        }
    }

    /** The question's evidence as a code block, with the key's line for line-answer questions. */
    private suspend fun evidence(question: Question): CodeBlock? {
        val spanned = workspace.lines(question.evidence.file, question.evidence.startLine, question.evidence.endLine) ?: return null
        // A line key is kept only for line-answer questions. A missing or non-numeric first key
        // leaves it null.
        val lineKey = question.key.firstOrNull()?.toIntOrNull()?.takeIf {
            QuestionKinds.of(question.kind).form == AnswerForm.LINE
        }
        return CodeBlock(spanned.file, spanned.startLine, spanned.endLine, spanned.text, spanned.language, lineKey)
    }

    /** A quiz's result once every question is answered, else `null`; the finish is stored only the first time. */
    private fun result(quiz: StoredQuiz, now: Long): QuizResultResponse? {
        val graded = store.answersOf(quiz.id)
        // Returns null until every question has an answer.
        if (graded.size < quiz.questions.size) return null
        val result = resultOf(quiz, graded)
        // Only the first completed call records the finish. The elapsed time is measured from the
        // quiz's start.
        if (quiz.finishedAt == null) store.finish(quiz.id, now, now - quiz.startedAt, result.right, result.score, result.rank)
        return result
    }

    /** The result for graded [answers], ranked from the score, plus the prompts of the questions missed. */
    private fun resultOf(quiz: StoredQuiz, answers: List<StoredAnswer>): QuizResultResponse {
        val right = answers.count { it.correct }
        // The total is floored at 1 so an empty quiz scores 0 instead of dividing by zero. For
        // example, 7 right of 9 gives 77.8, which rounds to 78.
        val score = ((100.0 * right) / quiz.total.coerceAtLeast(1)).roundToInt()
        val misses = answers.filterNot { it.correct }.map { it.questionId }.toSet()
        return QuizResultResponse(
            quiz.id, right, quiz.total, score, Ranks.of(score),
            quiz.questions.filter { it.id in misses }.map { it.prompt }
        )
    }
}
