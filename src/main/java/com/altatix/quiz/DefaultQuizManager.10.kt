package com.altatix.quiz

import com.altatix.ai.AiModels
import com.altatix.client.response.quiz.QuizFileScore
import com.altatix.codemap.CodeMapManager
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.notification.Notifier
import com.altatix.quiz.agent.QuizAgent
import com.altatix.quiz.agent.QuizTools
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The [QuizManager] implementation.
 */
class DefaultQuizManager(
    private val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    clock: () -> Long = System::currentTimeMillis,
    zone: ZoneId = ZoneId.systemDefault(),
    private val agent: QuizAgent?,
    private val sandbox: Sandbox?,
    incidents: IncidentSource,
    private val notifier: Notifier,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())
) : QuizManager, AutoCloseable {

    /**
     * The agent is only built when models are given; otherwise it stays null.
     */
    companion object {
        /** Builds a quiz manager storing `quiz.db` + `quiz-sandbox` under [dataDir]. */
        fun create(
            dataDir: Path,
            workspace: WorkspaceManager,
            codemap: CodeMapManager,
            models: AiModels? = null,
            notifier: Notifier = Notifier.NONE,
            incidents: IncidentSource = IncidentSource.NONE,
            sandbox: Sandbox = Sandbox(dataDir.resolve("quiz-sandbox"), ToolchainTestRunner())
        ): DefaultQuizManager = DefaultQuizManager(
            workspace = workspace,
            codemap = codemap,
            store = QuizStore(SqliteDatabase.open(dataDir.resolve("quiz.db"), QuizSchema.schema)),
            agent = models?.let { QuizAgent(it, QuizTools.of(workspace)) },
            sandbox = sandbox,
            incidents = incidents,
            notifier = notifier
        )
    }

    override fun close() {
        // Cancels the scope before closing the store so no new work in it can start against a
        // closed store. This also cancels a scope passed in by the caller.
        scope.cancel()
        store.close()
    }

    private fun topicTitle(t: ScopeTopic): CharSequence = t.topic.title

    /** The top-level directory that [score]'s path falls under, relative to the [at] directory. */
    private fun topDirectory(at: String, score: QuizFileScore): String {
        // For example, at "src" and path "src/app/Main.kt" gives "app". With an empty at,
        // "lib/x.kt" gives "lib". A path not under at is left as is, and a path with no '/' is
        // returned whole.
        val relative = score.path.removePrefix(if (at.isEmpty()) "" else "$at/")
        return relative.substringBefore('/')
    }
}
