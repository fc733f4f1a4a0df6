package com.altatix.quiz

import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.codemap.CodeMapManager
import com.altatix.notification.Notifier
import com.altatix.quiz.agent.QuizAgent
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.job.PrepareJobs
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

class DefaultQuizManager(
    private val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    // Optional; the maker works without an LLM.
    private val agent: QuizAgent? = null,
    private val sandbox: Sandbox? = null,
    incidents: IncidentSource = IncidentSource.NONE,
    private val notifier: Notifier = Notifier.NONE,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : QuizManager, AutoCloseable {

    private val maker =
        QuizMaker(workspace, codemap, incidents, agent, sandbox)

    // Prepare jobs run in the given scope and take their times from the same clock. Under the
    // default SupervisorJob, one failing job does not cancel the others.
    private val jobs = PrepareJobs(scope, notifier, clock)
    // Progress comes straight from the jobs' state flow, so observers always see the jobs' current
    // progress.
    override val live: StateFlow<QuizPrepareProgress> = jobs.live

    // Path of the open workspace folder; fails with 404 when no folder is open.
    private fun root(): String =
        workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")

    companion object {
        private const val MIN_LENGTH = 3
        private const val MAX_LENGTH = 100
        private const val MAX_TOPICS = 12
        private const val TOPIC_FILES = 30
        private const val TREND = 20
        private const val WEEKS = 8
        private const val LISTED = 5

        private const val HISTORY = 30
        // Kept as a Long. 14 days × 86,400,000 ms per day = 1,209,600,000 ms.
        private const val RECENT_MS = 14L * 24 * 60 * 60 * 1000 // 14 days
        private const val RECENT_QUIZZES = 3
    }
}
