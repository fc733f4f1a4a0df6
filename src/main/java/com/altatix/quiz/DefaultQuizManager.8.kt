package com.altatix.quiz

import com.altatix.client.response.quiz.QuizHistoryItem
import com.altatix.client.response.quiz.QuizReviewQuestion
import com.altatix.client.response.quiz.QuizReviewResponse
import com.altatix.client.response.quiz.QuizScoreResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapManager
import com.altatix.codemap.MapFile
import com.altatix.codemap.inspect.built.Topics
import com.altatix.workspace.WorkspaceException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultQuizManager(
        private val codemap: CodeMapManager,
        private val store: QuizStore,
) : QuizManager, AutoCloseable {
        override suspend fun quiz(quizId: String): QuizReviewResponse {
                val root = root()
                val (quiz, answers) =
                        runInterruptible(Dispatchers.IO) {
                                val quiz = store.quiz(quizId)
                                // A quiz from another workspace gets the same 404 as an unknown
                                // id.
                                if (quiz == null || quiz.workspace != root) null
                                else quiz to store.answersOf(quizId).associateBy { it.questionId }
                        }
                                ?: throw WorkspaceException(404, "No such quiz in this folder")
                val finished = quiz.finishedAt != null
                val questions =
                        quiz.questions.map { q ->
                                val a = answers[q.id]
                                // While a quiz is open, unanswered questions carry no key or
                                // explanation. Answered ones show them at once. After finishing,
                                // every question shows them, and unanswered ones count as wrong
                                // with nothing given.
                                if (a == null && !finished) QuizReviewQuestion(response = response(q), answered = false)
                                else
                                        QuizReviewQuestion(
                                                response = response(q),
                                                answered = a != null,
                                                correct = a?.correct == true,
                                                given = a?.given ?: emptyList(),
                                                key = q.key,
                                                explanation = q.explanation,
                                                evidence = evidence(q),
                                                commit = q.extra.commit,
                                                learn = q.extra.learn,
                                        )
                        }
                return QuizReviewResponse(
                        quiz = item(quiz, answers.values.toList()),
                        seed = quiz.seed,
                        questions = questions,
                        result = if (finished) resultOf(quiz, answers.values.toList()) else null,
                )
        }

        private fun item(q: StoredQuiz, answers: List<StoredAnswer>): QuizHistoryItem {
                // Stored totals win. Otherwise they are recomputed from answers, e.g. 7 right of 9
                // gives 77.8, rounded to 78.
                val right = q.right ?: answers.count { it.correct }
                val score =
                        q.score
                                ?: (100.0 * right / q.total.coerceAtLeast(1)).roundToInt()
                return QuizHistoryItem(
                        id = q.id,
                        path = q.path,
                        folder = q.folder,
                        startedAt = q.startedAt,
                        score = score,
                        rank = q.rank ?: Ranks.of(score),
                        right = right,
                        total = q.total,
                        finished = q.finishedAt != null,
                        durationMs = q.durationMs ?: 0,
                        topics = q.topics,
                        topicTitles = q.topics.map { Topics.of(it)?.title ?: it },
                        tracks = q.tracks,
                )
        }

        /**
         * Store calls block, so they run on the IO dispatcher and are interrupted if the caller is
         * cancelled.
         */
        override suspend fun results(scope: String?): List<QuizHistoryItem> =
                runInterruptible(Dispatchers.IO) { history(root(), scope) }

        private fun history(root: String, scope: String?): List<QuizHistoryItem> {
                val answers = store.answers(root).groupBy { it.quizId }
                // Slashes are trimmed so "/src/" matches the stored path "src". A null scope lists
                // every quiz.
                val at = scope?.trim('/')
                return store.quizzes(root)
                        .filter { at == null || it.path == at }
                        .sortedByDescending { it.finishedAt ?: it.startedAt }
                        .map { item(it, answers[it.id].orEmpty()) }
        }

        override suspend fun score(scope: String): QuizScoreResponse {
                val root = root()
                val map = codemap.current()
                val answers = runInterruptible(Dispatchers.IO) { store.answers(root) }
                return scoreOf(map, answers, scope.trim('/'))
        }

        /**
         * Only code files with a known language count. An empty scope means the whole map.
         */
        private fun inScope(map: CodeMap, scope: String): List<MapFile> =
                map.files.values
                        .filter { it.category == "code" && it.language != null }
                        .let { all ->
                                if (scope.isEmpty()) all
                                else all.filter { it.path == scope || it.path.startsWith("$scope/") }
                        }

        private fun scoreOf(
                map: CodeMap,
                answers: List<StoredAnswer>,
                scope: String,
        ): QuizScoreResponse {
                val files = inScope(map, scope).let { Knowledge.files(it, answers) }
                val (score, coverage) = Knowledge.rollUp(files)
                return QuizScoreResponse(
                        path = scope,
                        score = score,
                        rank = Ranks.of(score),
                        coverage = coverage,
                        answered = files.sumOf { it.answered },
                        next = Knowledge.next(files),
                )
        }
}
