package com.altatix.quiz.job

import com.altatix.client.investigator.StageProgress
import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.quiz.QuizMaker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The progress board of one quiz-preparation job. The quizmaker reports its
// steps here through its listener interface.
class PrepareBoard(
    private val state: MutableStateFlow<QuizPrepareProgress?>,
    val jobId: String,
    start: QuizPrepareProgress,
) : QuizMaker.Listener {

    init {
        // Stamps the start with this board's jobId so that change() accepts this job's updates;
        // any other job's progress in the flow is overwritten.
        state.value = start.copy(jobId = jobId)
    }

    /**
     * An unknown stage id changes nothing, and an empty detail keeps the stage's previous detail.
     */
    override fun stage(id: String, status: String, detail: String) =
        change { p -> p.copy(stages = p.stages.map { if (it.id == id) it.copy(status = status, detail = detail.ifEmpty { it.detail }) else it }) }

    /**
     * Keeps only the newest MAX_READS entries and drops the oldest first.
     */
    override fun read(what: String) =
        change { p -> p.copy(reads = (p.reads + what).takeLast(MAX_READS)) }

    override fun checking(drafts: Int) = say("Checking $drafts drafts against the code, the history and the tests")

    override fun repairing(problems: List<String>) = say("${problems.size} drafts did not hold up: Sensei is replacing them")

    // A note on whatever is currently running.
    private fun say(detail: String) {
        // The note goes to the last running stage and is dropped when no stage is running.
        val running = state.value?.stages?.lastOrNull { it.status == "running" }?.id ?: return
        stage(running, "running", detail)
    }

    fun done(
        quizId: String,
        note: String?,
        now: Long,
    ) = change { p -> p.copy(status = "done", quizId = quizId, note = note, updatedAt = now) }

    /**
     * Stages that have not started keep their status; only running ones are marked failed.
     */
    fun failed(
        reason: String,
        now: Long,
    ) = change { p ->
        p.copy(
            status = "failed",
            stages = p.stages.map { if (it.status == "running") it.copy(status = "failed") else it },
            reason = reason,
            updatedAt = now,
        )
    }

    fun cancelled(now: Long) = change { p ->
        p.copy(
            status = "cancelled",
            stages = p.stages.map { if (it.status == "running") it.copy(status = "skipped") else it },
            updatedAt = now,
        )
    }

    // Only the job that owns the board may move it: a board holding another
    // job's progress is left as it is.
    private fun change(block: (QuizPrepareProgress) -> QuizPrepareProgress) = state.update { p -> if (p?.jobId == jobId) block(p) else p }

    companion object {
        // How many of the most recent source reads the board keeps.
        const val MAX_READS = 40

        val STAGES =
            listOf(
                StageProgress("gather", "Read the history and the code"),
                StageProgress("draft", "Sensei drafts questions"),
                StageProgress("check", "Check every answer against the facts"),
                StageProgress("save", "Save the quiz"),
            )
    }
}
