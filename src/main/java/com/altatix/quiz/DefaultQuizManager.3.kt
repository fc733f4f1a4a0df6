package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.workspace.WorkspaceException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultQuizManager(
    private val codemap: CodeMapManager,
    private val store: QuizStore,
    private val clock: () -> Long,
    private val maker: QuizMaker,
) : QuizManager, AutoCloseable {

    /** A short human name for the scope. */
    private fun scopeName(at: String): String = at.substringAfterLast('/').ifEmpty { "the codebase" }

    /**
     * Makes and stores a quiz for the scope. Returns the stored quiz plus any notes from generation.
     * @param useAgent whether **this** quiz may use the Agent generator
     */
    private suspend fun make(
        root: String, path: String, folder: Boolean, count: Int, tracks: List<String>,
        topics: List<String>, seed: Long, useAgent: Boolean, listener: QuizMaker.Listener = object : QuizMaker.Listener {}, quizId: String = UUID.randomUUID().toString(),
    ): Pair<StoredQuiz, String?> {
        // One clock reading serves as both the quiz timestamp and the base of the window: 14 days
        // is 1,209,600,000 ms.
        val now = clock()
        // Resolve which of this scope's topics the user picked (by id) — only valid ids that belong to this scope yield a focus; else none.
        val picked = if (topics.isEmpty()) emptyList() else codemap.topics(path, folder).filter { it.topic.id in topics }
        // Ids that match nothing give a null focus, the same as picking none.
        val focus = picked.takeIf { it.isNotEmpty() }?.let { focusOf(it) }
        // Questions asked within the last 14 days.
        val seenAfter = now - 14L * 24 * 60 * 60 * 1000
        // Both store reads run on the IO dispatcher and are interrupted if the coroutine is
        // cancelled.
        val (askedKeys, missedKeys) = runInterruptible(Dispatchers.IO) { store.askedKeys(root, path, folder, seenAfter, 3) to store.missedKeys(root) }
        val focusLabels = picked.map { it.topic.title }   // the picked titles
        val made = maker.make(root, path, folder, count, tracks, askedKeys, missedKeys, seed, focus, useAgent, listener, focusLabels)
        // An empty result fails with 409 before saving, so empty quizzes are never stored.
        if (made.questions.isEmpty()) {
            val where = if (path.isEmpty()) "this folder" else path
            val t = tracks.joinToString()
            throw WorkspaceException(409, "Nothing to ask about $where in $t yet." + made.notes.joinToString(" ", " "))
        }
        listener.stage("save", "running")
        val quiz = StoredQuiz(
            quizId, root, path, folder, seed, now, null,
            made.questions, topics = picked.map { it.topic.id }, tracks = tracks
        )
        runInterruptible(Dispatchers.IO) { store.save(quiz) }
        listener.stage("save", "done")
        // Surface generation notes plus any shortfall — null when nothing to report.
        val notes = buildList {
            addAll(made.notes)
            // With count 5, one made question adds "Only one question…", three add "Only 3
            // questions…".
            if (made.questions.size < count) add("Only ${if (made.questions.size == 1) "one question" else "${made.questions.size} questions"} could be made here.")
        }.joinToString(" ").ifEmpty { null }
        return Pair(quiz, notes)
    }
}
