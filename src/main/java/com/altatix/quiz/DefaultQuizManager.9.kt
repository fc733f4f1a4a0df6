package com.altatix.quiz

import com.altatix.client.response.quiz.QuizFileScore
import com.altatix.client.response.quiz.QuizKindAccuracy
import com.altatix.client.response.quiz.QuizStatsResponse
import com.altatix.codemap.CodeMapManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.math.roundToInt

/**
 * Default [QuizManager] implementation.
 */
class DefaultQuizManager(
    private val codemap: CodeMapManager,
    private val chat: ChatManager,
    private val embedder: Embedder,
    private val store: QuizStore,
    private val concurrency: Int = QUIZ_CONCURRENCY,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Time zone for day-aligned activity (streak); injectable for tests. */
    private val zone: ZoneId = ZoneId.systemDefault(),
) : QuizManager, AutoCloseable {

    /** I/O dispatcher limited to [concurrency] parallel tasks. */
    private val dispatcher = Dispatchers.IO.limitedParallelism(concurrency)

    override suspend fun stats(scope: String): QuizStatsResponse {
        val root = root()
        val map = codemap.current()
        // Leading and trailing slashes are dropped so "/src/" and "src" name the same scope; an
        // empty result covers the whole root.
        val at = scope.trim('/')
        // Store reads block, so they run on the IO pool, and cancelling the caller interrupts
        // them.
        return runInterruptible(Dispatchers.IO) {
            val all = store.answers(root)
            val quizzes = store.quizzes(root)
            val files = Knowledge.files(inScope(map, at), all)
            val byPath = map.files

            val answered = files.filter { it.answered > 0 }
            val finished = quizzes.filter { it.finishedAt != null }
            // Each of the last 20 finished quizzes is rescored using only answers given up to its
            // finish time. The !! holds because of the filter above.
            val trend = finished.takeLast(20).map { scoreOf(map, all.filter { a -> a.answeredAt <= it.finishedAt!! }, at).score }

            // Accuracy over the last 8 weeks, oldest → newest (empty weeks are 0).
            val now = clock()
            val week = 7L * 24 * 60 * 60 * 1000
            // Counting back from 7 to 0 yields eight buckets, oldest first; back = 0 is the week
            // ending now.
            val weekly = (7 downTo 0).map { back ->
                val from = now - (back + 1) * week
                val to = now - back * week
                val bucket = all.filter { it.answeredAt in from..to }
                // For example, 3 correct out of 4 gives 75.
                if (bucket.isEmpty()) 0 else (100.0 * bucket.count { it.correct } / bucket.size).roundToInt()
            }

            // Consecutive days with at least one answer, counting back from today.
            val days = all.map { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }.toSet()
            var streak = 0
            // The count starts at today in [zone], so with no answer today the streak is 0 even if
            // yesterday had answers.
            var day = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
            while (day in days) {
                streak++; day = day.minusDays(1)
            }

            val folderOf: (QuizFileScore) -> String = { s ->
                if (at.isEmpty()) s.path.substringBefore('/') else s.path.substringBefore('/')
            }

            // Each quiz's time falls back to finish minus start when durationMs is null, and is
            // truncated to whole seconds.
            QuizStatsResponse(
                score = scoreOf(map, all, at),
                quizzesFinished = finished.size,
                answersTotal = all.size,
                accuracy = if (all.isEmpty()) 0 else (100.0 * all.count { it.correct } / all.size).roundToInt(),
                streak = streak,
                totalTimeSec = finished.sumOf { (it.durationMs ?: (it.finishedAt!! - it.startedAt)) / 1000 },
                trend = trend,
                weekly = weekly,
                structure = files.groupBy(folderOf).map { (name, fs) -> Knowledge.area(name, fs) }.sortedByDescending { it.score },
                layers = files.groupBy { byPath[it.path]?.let { f -> map.layerOf(f) } ?: "core" }
                    .map { (layerId, fs) ->
                        Knowledge.area(map.layers().firstOrNull { it.id == layerId }?.name ?: layerId, fs)
                    }
                    .sortedByDescending { it.score },
                byKind = QuestionKinds.ALL.map { k ->
                    val ka = all.filter { it.kind == k }
                    // Every kind is listed, including kinds with zero answers.
                    QuizKindAccuracy(k, ka.size, ka.count { it.correct })
                },
                strongest = answered.sortedWith(compareByDescending<QuizFileScore> { it.answered }.thenByDescending { it.score }).take(5),
                weakest = answered.sortedWith(compareBy<QuizFileScore> { it.score }.thenByDescending { it.answered }).take(5),
                stale = answered.filter { it.stale }.sortedByDescending { it.answered },
                history = history(root, null).take(30),
            )
        }
    }

}
