package com.altatix.quiz

import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.client.response.quiz.QuizPrepareStarted
import com.altatix.client.response.quiz.QuizTopicsResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.quiz.job.PrepareBoard
import com.altatix.quiz.job.PrepareJobs
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultQuizManager(
    private val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val jobs: PrepareJobs,
) : QuizManager, AutoCloseable {

    override suspend fun prepare(
        path: String,
        folder: Boolean,
        length: Int,
        tracks: List<String>,
        topics: List<String>,
    ): QuizPrepareStarted {
        // Captured once before the job starts, so the check after make() compares against the
        // folder open at request time.
        val root = root()
        // Strips leading and trailing slashes only, e.g. "/src/app/" becomes "src/app"; inner
        // slashes stay.
        val at = path.trim('/')
        // Clamps the question count, e.g. 0 becomes 3 and 500 becomes 100.
        val count = length.coerceIn(3, 100)
        val chosen = QuizTracks.of(tracks)
        // One seed shared by the whole prepare run.
        val seed = Random.nextLong()
        val start = QuizPrepareProgress(
            "",
            root,
            "running",
            clock(),
            at,
            folder,
            count,
            chosen,
            PrepareBoard.STAGES,
        )
        val id = jobs.start(start) { board ->
            val (quiz, note) = make(
                root = root,
                at = at,
                folder = folder,
                count = count,
                tracks = chosen,
                topics = topics,
                seed = seed,
                useAgent = true,
                listener = board,
                quizId = board.jobId,
            )
            // Refuse the result if another folder was opened in the meantime.
            if (workspace.root?.toString() != root) {
                // 409 marks a conflict, so the quiz already made is discarded and the job fails.
                throw WorkspaceException(
                    409,
                    "The folder changed while the quiz was prepared. Take it again in this one.",
                )
            }
            quiz.id to note
        }
        return QuizPrepareStarted(id)
    }

    // Stops only the job tied to the currently open root.
    override suspend fun stopPreparing(): Boolean = jobs.stop(root())

    override suspend fun topics(path: String, folder: Boolean): QuizTopicsResponse {
        root()
        val at = path.trim('/')
        val map = codemap.current()
        val found = codemap.topics(at, folder)
        // readText() blocks on file I/O, so the response is built on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            QuizTopicsResponse(
                nodes = found,
                content = map?.let {
                    val scoped = it.scoping(at, folder)
                    scoped.paths()?.let { filtered -> it.prefix(filtered) }
                },
                planContent = map?.let { codemap.planFile(at, folder)?.readText() },
            )
        }
    }
}
