package com.altatix.quiz

import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.TextBlock
import com.altatix.client.response.quiz.QuizQuestionResponse
import com.altatix.client.response.quiz.QuizResponse
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Implements [QuizManager].
 */
class DefaultQuizManager(
    private val workspace: WorkspaceManager,
    private val store: QuizStore,
    private val clock: () -> Long,
) : QuizManager, AutoCloseable {
    private val grader = QuizGrader()

    /**
     * Unknown keys in stored or authored JSON are ignored, so extra fields do not fail parsing.
     */
    private val jsonJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    private val srs = QuizSrs(clock)
    private val srsStore = JsonSrs(jsonJson)

    var timeBusyHook: () -> String = { "" }

    private fun root(): String = workspace.current().root

    /**
     * Maps each evidence file to the line ranges worth quizzing on: for every evidence span the
     * narrowest outline symbol enclosing it, or the span itself when no symbol encloses it and
     * it covers more than one line.
     */
    internal suspend fun focusOf(topics: List<ScopeTopic>, only: Set<String>? = null): QuizFocus {
        // A null `only` keeps evidence from every file. Otherwise only the listed files are kept.
        val places = topics.flatMap { it.places }
            .filter { only == null || it.file in only }
            .groupBy { it.file }
        return QuizFocus(
            places.mapValues { (file, list) ->
                val lined: List<SummaryEvidence> = list.filter { it.startLine > 0 }
                // Files whose evidence has no positive start line get no ranges, and their outline
                // is never fetched.
                if (lined.isEmpty()) return@mapValues emptyList()
                val outline: List<SymbolResponse> = workspace.outline(file)
                // For example, a span of 12..14 inside a method at 10..20 and a class at 1..100
                // maps to 10..20. A span of 7..7 with no enclosing symbol is dropped. `distinct`
                // merges spans that fall in the same symbol.
                lined.mapNotNull { e ->
                    outline.filter { it.startLine <= e.startLine && e.endLine <= it.endLine }
                        .minByOrNull { it.endLine - it.startLine }
                        ?.let { IntRange(it.startLine, it.endLine) }
                        ?: IntRange(e.startLine, e.endLine).takeIf { e.endLine > e.startLine }
                }.distinct()
            },
        )
    }

    override suspend fun retake(quizId: String): QuizResponse {
        val root = root()
        // A stored quiz from another workspace root is reported as missing (404), the same as an
        // unknown id.
        val old = runInterruptible(Dispatchers.IO) { store.quiz(quizId) }
            ?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such quiz in this folder")
        // The retake is a new quiz with a fresh id, a new creation time and no completion time. It
        // reuses the old seed, topics and tracks, and marks every question as asked again.
        val quiz = StoredQuiz(
            UUID.randomUUID().toString(),
            root,
            old.path,
            old.folder,
            old.seed,
            clock(),
            null,
            old.questions.map { it.copy(again = true) },
            topics = old.topics,
            tracks = old.tracks,
        )
        // The quiz is saved before the response goes out, so the returned id can already be looked
        // up.
        runInterruptible(Dispatchers.IO) { store.save(quiz) }
        // The interaction count starts at 0 because the retake is a fresh quiz.
        return QuizResponse(
            quiz.id,
            quiz.path,
            quiz.folder,
            quiz.questions.map { response(it) },
            interactionCount = 0,
            tracks = quiz.tracks,
        )
    }

    /**
     * The lead block is typed "model" when the author is "sensei", and "code" otherwise.
     */
    private fun response(q: Question): QuizQuestionResponse = QuizQuestionResponse(
        q.id,
        q.kind,
        q.subject,
        q.chapter,
        block(q),
        q.again,
        q.track,
        q.author,
        listOfNotNull(
            q.extra.lead?.let { TextBlock(it, if (q.author == "sensei") "model" else "code") },
        ),
    )

    var personaHook: () -> String? = { null }

    /**
     * A JSON null has no content, so it fails here instead of becoming a string.
     */
    private fun JsonElement.str(): String = when (val p = jsonPrimitive) {
        is JsonPrimitive -> p.contentOrNull
            ?: error("Expected a scalar, got ${p::class.simpleName}: $this")
        else -> error("Expected a scalar, got ${p::class.simpleName}: $this")
    }

    override fun close() {
        AutoCloseable { (engine as? AutoCloseable)?.close() }
        AutoCloseable { workspace.close() }.close()
    }

    private data class Authored(
        val kind: QuizQuestionType?,
        val subject: String,
        val chapter: String?,
        val question: Block?,
        val again: Boolean?,
        val track: String?,
        val options: List<String>?,
        val correct: List<String>?,
        val extra: CompactExtra = CompactExtra(),
    )

    /** `again` is omittable and defaults to false. */
    private fun Authored.dto() = QuizQuestionDto(
        subject = subject,
        chapter = chapter.orEmpty(),
        question = question,
        options = options ?: emptyList(),
        answer = extra.answer,
        explanation = extra.explanation,
        code = extra.code,
        pin = extra.pin,
        snippet = extra.snippet,
        sourceStart = extra.sourceStart,
        sourceEnd = extra.sourceEnd,
        correct = correct ?: emptyList(),
        again = again ?: false,
    )

    private fun StoredQuiz.dto() = QuizDto(
        id = id,
        workspace = workspace,
        path = path,
        folder = folder,
        created = created,
        completed = completed,
        questions = questions,
        sourcesRead = sourcesRead,
        interactionCount = interactionCount,
        topics = topics,
        tracks = tracks,
        precommit = precommit,
    )

    private val askHook = CompletableDeferred<AskHook?>()
    private val pending = mutableListOf<Authored>()
}
