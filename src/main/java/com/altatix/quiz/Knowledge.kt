package com.altatix.quiz

import com.altatix.client.response.quiz.QuizAreaScore
import com.altatix.client.response.quiz.QuizFileScore
import com.altatix.codemap.MapFile
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Turns a repo's quiz history into a knowledge map.
 *
 * Pure functions over [StoredAnswer]s. A file's mastery is derived here from the answers that name
 * it, and an area's roll-up is a weighted average of the file scores beneath it.
 */
object Knowledge {
    /** Per-step decay on older answers about one file: the newest answer counts most. */
    private const val DECAY = 0.75

    /**
     * A file's weight: its line count (at least one), scaled up by how many files depend on it.
     */
    fun weight(f: MapFile): Long = maxOf(f.lines, 1).toLong() * (1 + f.fanIn)

    /**
     * Mastery (0–100) and a staleness flag for a single file, from the answers whose subject is it,
     * or null when there are none.
     *
     * Recency-decayed accuracy, with each answer's weight also scaled by its kind. When the latest
     * answer was given against a different file hash than [hash], the score is halved and the flag
     * is set.
     */
    fun mastery(answers: List<StoredAnswer>, hash: String?): Pair<Int, Boolean>? {
        if (answers.isEmpty()) return null
        // Sorting newest first makes the index the recency rank, so the newest answer gets full
        // weight.
        val newest = answers.sortedByDescending { it.answeredAt }
        var weighted = 0.0
        var total = 0.0
        newest.forEachIndexed { i, a ->
            val w = QuestionKinds.weight(a.kind) * DECAY.pow(i)
            total += w
            if (a.correct) weighted += w
        }
        // Only the newest answer's hash is compared, and a null hash on either side never marks
        // the file stale.
        val stale = hash != null && newest.first().hash != null && newest.first().hash != hash
        // Worked example with kind weight 1: newest correct and older wrong gives weighted 1 and
        // total 1.75, so raw is about 57.14.
        val raw = 100 * weighted / total
        // Halving comes before rounding, so a raw 57.14 becomes 29 rather than 28.
        return (if (stale) raw / 2 else raw).roundToInt() to stale
    }

    /**
     * Every file's score, for the whole repo.
     *
     * Files without answers get a score of 0 with [QuizFileScore.answered] = 0, so a client can tell
     * "not covered yet" apart from a failed file.
     */
    fun files(files: List<MapFile>, answers: List<StoredAnswer>): List<QuizFileScore> {
        val bySubject = answers.groupBy { it.subject }
        return files.map { f ->
            val own = bySubject[f.path].orEmpty()
            val m = mastery(own, f.hash)
            QuizFileScore(
                path = f.path,
                mastery = m?.first ?: 0,
                weight = weight(f),
                answered = own.size,
                stale = m?.second ?: false
            )
        }
    }

    /**
     * An area's roll-up: weighted mastery of the files beneath it, and the share of that weight
     * held by files with at least one answer (coverage).
     */
    fun rollUp(scores: List<QuizFileScore>): Pair<Int, Int> {
        // The floor of 1 keeps an empty list from dividing by zero, so it rolls up to 0 score and
        // 0 coverage.
        val total = scores.sumOf { it.weight }.coerceAtLeast(1)
        val score = scores.sumOf { it.weight.toDouble() * it.mastery } / total
        // A file counts as covered once it has any answer, even with mastery 0.
        val covered = scores.filter { it.answered > 0 }.sumOf { it.weight }
        return score.roundToInt() to (100.0 * covered / total).roundToInt()
    }

    /**
     * The files to ask about next: those with mastery below 50, heaviest first, ties broken by path.
     */
    fun next(scores: List<QuizFileScore>, count: Int = 3): List<QuizFileScore> =
        scores.filter { it.mastery < 50 }.sortedWith(
            compareByDescending<QuizFileScore> { it.weight }.thenBy { it.path }
        ).take(count)

    fun area(name: String, scores: List<QuizFileScore>): QuizAreaScore {
        val (score, coverage) = rollUp(scores)
        return QuizAreaScore(name = name, score = score, coverage = coverage, files = scores.size)
    }
}
