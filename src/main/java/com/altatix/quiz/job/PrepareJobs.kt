/*
 * Starts quiz-prepare work as coroutines and tracks one job per project root so that it can be
 * stopped. start makes a Notifier handle and a PrepareBoard that shares the live state flow. The
 * job then reports its result, cancellation or failure to both, stamped with clock(). A finished
 * job removes only its own entry from running.
 */
package com.altatix.quiz.job

import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The prepare jobs: each runs in [scope], writes its [PrepareBoard] into [live] and tells the [notifier]. */
class PrepareJobs(
    private val scope: CoroutineScope,
    private val notifier: Notifier,
    private val clock: () -> Long,
) {
    private val state = MutableStateFlow<QuizPrepareProgress?>(null)

    /** The progress of the latest job; null before the first. */
    val live: StateFlow<QuizPrepareProgress?> = state

    /** The running job of each root. */
    private val running = ConcurrentHashMap<String, Job>()

    /** Starts [work] as a new job; its result is the quiz id and a note. Returns the job id. */
    fun start(progress: QuizPrepareProgress, work: suspend (PrepareBoard) -> Pair<String, String?>): String {
        val id = UUID.randomUUID().toString()
        val board = PrepareBoard(state, id, progress)
        val told = notifier.begin(Work(id, "Preparing a quiz", progress.root))
        // The job starts lazily so that it is in running before its body, and so its finally, can
        // run. Otherwise a job that ended at once would leave its entry behind.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val (quizId, note) = work(board)
                board.done(quizId, note, clock())
                told.done(note ?: "The quiz is ready.")
            } catch (e: CancellationException) {
                board.cancelled(clock())
                told.cancelled()
                // Rethrown so that the coroutine still ends as cancelled.
                throw e
            } catch (e: Throwable) {
                val reason = FailureReason.of(e, "The quiz could not be prepared.")
                board.failed(reason.message, clock())
                told.failed(reason)
            } finally {
                // Removes the entry only if the root still maps to this job. A later start for the
                // same root replaces the entry, and stop has already removed it.
                running.remove(progress.root, coroutineContext[Job])
            }
        }
        running[progress.root] = job
        job.start()
        return id
    }

    /** Cancels the running job of [root]; false when there is none. */
    fun stop(root: String): Boolean {
        val job = running.remove(root) ?: return false
        job.cancel()
        return true
    }
}
