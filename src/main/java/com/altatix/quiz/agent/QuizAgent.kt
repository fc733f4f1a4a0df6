package com.altatix.quiz.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelJson
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionKinds
import com.altatix.quiz.agent.skill.QuizSkill
import com.altatix.quiz.agent.skill.QuizSkills
import com.altatix.quiz.tests.Drill
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlin.jvm.internal.Ref

/**
 * Turns quiz material into quiz questions.
 *
 * It explores through the read-only [ReadingAuthor] loop, then the drafts pass through one
 * [DraftChecker]; the model is asked once more when a track comes out short.
 */
class QuizAgent(
    private val models: AiModels,
    private val tools: QuizTools,
    private val rounds: Int = ROUNDS,
) {
    /** Whether the model settings make a model available. */
    val available: Boolean get() = models.settings.available

    /** Progress of a run: what is read, how many drafts are checked, what is sent back for repair. */
    interface Listener {
        fun read(what: String) {}

        fun checking(drafts: Int) {}

        fun repairing(problems: List<String>) {}
    }

    /** The questions that survived checking, and what the check threw out. */
    class Result(val questions: List<Question>, val dropped: List<String>)

    /**
     * Prepare questions for the counts [targets] asks for - a track maps to how many of it.
     */
    suspend fun prepare(
        material: QuizMaterial,
        targets: Map<String, Int>,
        kinds: List<String>,
        skills: List<QuizSkill>,
        checker: DraftChecker,
        listener: Listener = object : Listener {},
    ): Result {
        val task = QuizAgentPrompt.input(material, targets, kinds)
        val author =
            ReadingAuthor(models, wording = QuizAgentPrompt.WORDING)
        val request = AuthorRequest(QuizAgentPrompt.SYSTEM, task, rounds, tools.tools(skills), QuizSkills.playbook(skills))
        val answer = author.draft(request, {}, { listener.read(describe(it)) })

        val accepted = ArrayList<Question>()
        // Numbers the checked drafts across both looks.
        val n = Ref.IntRef()
        var problems: List<String> =
            decode(answer)?.let { drafts -> checkAll(listener, targets, accepted, checker, n, drafts.questions) }
                ?: listOf("The answer was not a readable JSON object of the shape asked for.")

        // Say which track is short, so the second look is about something.
        val short =
            targets.mapNotNull { (track, want) ->
                val got = accepted.count { it.track == track }
                // With 5 wanted and 3 accepted, this says "Still need 2 ... questions."
                if (got < want) "Still need ${want - got} $track questions." else null
            }
        // When every target is met, the first pass's drops are the whole report and the model is
        // not asked again.
        if (short.isEmpty()) return Result(accepted, problems)

        // One more look, with the first reply and the complaints; it never loops past this.
        val again = problems + short
        listener.repairing(again)
        // The raw first reply goes back even when it could not be decoded.
        val repaired = decode(ask(QuizAgentPrompt.SYSTEM, QuizAgentPrompt.repair(task, answer, again)))
        val more = repaired?.let { drafts -> checkAll(listener, targets, accepted, checker, n, drafts.questions) } ?: listOf("The second answer was not readable either.")
        // Drops from both passes are reported together.
        return Result(accepted, problems + more)
    }

    /** A single model call without tools: one model, one system, one input, the reply as text. */
    private suspend fun ask(system: String, input: String): String =
        models.choosing(ModelChoice(models.settings.model, models.settings.thinking))
            .chat(
                PURPOSE,
                ChatRequest.builder()
                    .messages(
                        SystemMessage
                            .from(system),
                        UserMessage
                            .from(input),
                    )
                    .build(),
            ).aiMessage()
            .text()
            .orEmpty()

    /** Run every draft and keep what proves out, until [accepted] fills. */
    private suspend fun checkAll(
        listener: Listener,
        targets: Map<String, Int>,
        accepted: MutableList<Question>,
        checker: DraftChecker,
        n: Ref.IntRef,
        drafts: List<QuizDraft>,
    ): List<String> {
        listener.checking(drafts.size)
        val dropped = mutableListOf<String>()
        for ((i, draft) in drafts.withIndex()) {
            val track = QuestionKinds.trackOf(draft.kind)
            // A draft is skipped unchecked once its track holds its target count, and the skip is
            // not reported as dropped. Tracks absent from targets are never capped here.
            if (track in targets && accepted.count { it.track == track } >= targets.getValue(track)) continue
            // The counter lives across both passes and grows only for drafts actually checked, so
            // the ids run s1, s2, ... without repeating in the second look.
            val result: Drill = checker.check(draft, "s${++n.element}")
            val question = result.question
            // Duplicates are judged by factKey against everything accepted so far, including
            // questions from the first pass.
            if (question == null || accepted.any { it.factKey == question.factKey }) {
                // When the checker reports no problem, the draft was rejected as a repeat of an
                // accepted question.
                val reason = result.problem ?: "it asks what another draft asks"
                dropped += "Draft ${i + 1} (${draft.kind.ifBlank { "no kind" }}${draft.file?.let { " on $it" }.orEmpty()}): $reason"
                continue
            }
            accepted += question
        }
        return dropped
    }

    companion object {
        /** The purpose the model call is made under. */
        const val PURPOSE = "quiz"

        /** How much reading a run is willing to do. */
        const val ROUNDS = 8

        /** How much of a reply is worth reading at all. */
        const val MAX_REPLY_BYTES = 512_000

        /** What a reply amounts to, or null when it is no shape the quiz asked for. */
        fun decode(text: String): QuizDrafts? {
            // Kotlin encodes as UTF-8 here, so the limit counts bytes, not characters; an
            // oversized reply is refused before any parsing.
            if (text.toByteArray().size > MAX_REPLY_BYTES) return null
            val objectText = json(text) ?: return null
            // Any mapping failure is folded into null, the same as no object at all.
            return runCatching { Json.mapper.readValue(objectText, QuizDrafts::class.java) }.getOrNull()
        }

        /** The object a reply carries. */
        fun json(text: String): String? = ModelJson.objectIn(text)

        /** What a tool call amounts to in words, so the player can follow the reading. */
        fun describe(read: ToolRead): String {
            val args =
                runCatching {
                    // String values are shown without quotes and others as their JSON text;
                    // unparsable arguments leave only the verb.
                    Json.mapper.readTree(read.arguments).properties().map { it.value.let { v -> if (v.isString) v.asString() else v.toString() } }
                }.getOrElse { emptyList() }
            val verb =
                when (read.tool) {
                    "read_code" -> "Reading"
                    "list_mutations" -> "Finding lines to break in"
                    "evaluate" -> "Running"
                    "git_log" -> "Reading the commits of"
                    "git_history" -> "Reading who wrote"
                    "git_show" -> "Reading commit"
                    "find_tests" -> "Finding tests for"
                    "find_references" -> "Finding who uses"
                    "search_code" -> "Searching"
                    else -> read.tool
                }
            // Trimming drops the trailing space when there are no arguments, giving "Reading"
            // rather than "Reading ".
            return "$verb ${args.joinToString(" ")}".trim()
        }
    }
}
