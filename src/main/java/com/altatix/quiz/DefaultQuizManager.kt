/*
 * Builds, serves and grades quizzes over the open workspace's code map, and reports history,
 * scores and statistics from the answers kept in the QuizStore. Starting a quiz takes one of two
 * paths: a request for the code track alone goes straight to QuestionGenerator, while any other
 * track set goes through make() and QuizMaker. prepare() runs make() as a background job whose
 * progress appears in live. Each public call first resolves the open folder with root(), and
 * quizzes stored under a different root are answered with 404. close() cancels the coroutine
 * scope, which stops prepare jobs, and then closes the store.
 */
package com.altatix.quiz

import com.altatix.ai.AiModels
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CodeBlock
import com.altatix.client.response.block.QuizChoiceBlock
import com.altatix.client.response.block.QuizCodeBlock
import com.altatix.client.response.block.QuizLineBlock
import com.altatix.client.response.block.QuizOrderBlock
import com.altatix.client.response.block.QuizSnippetBlock
import com.altatix.client.response.block.TextBlock
import com.altatix.client.response.quiz.QuizAnswerResponse
import com.altatix.client.response.quiz.QuizFileScore
import com.altatix.client.response.quiz.QuizHistoryItem
import com.altatix.client.response.quiz.QuizKindAccuracy
import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.client.response.quiz.QuizPrepareStarted
import com.altatix.client.response.quiz.QuizQuestionResponse
import com.altatix.client.response.quiz.QuizResponse
import com.altatix.client.response.quiz.QuizResultResponse
import com.altatix.client.response.quiz.QuizReviewQuestion
import com.altatix.client.response.quiz.QuizReviewResponse
import com.altatix.client.response.quiz.QuizScoreResponse
import com.altatix.client.response.quiz.QuizStatsResponse
import com.altatix.client.response.quiz.QuizTestRun
import com.altatix.client.response.quiz.QuizTopicsResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapManager
import com.altatix.codemap.MapFile
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.codemap.inspect.built.Topics
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.quiz.agent.QuizAgent
import com.altatix.quiz.agent.QuizTools
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.job.PrepareBoard
import com.altatix.quiz.job.PrepareJobs
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.quiz.tests.TestDrills
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The process clock. */
private val wallClock: () -> Long = { System.currentTimeMillis() }

/**
 * Runs quizzes over the code map: serves questions, grades answers and builds the result.
 */
class DefaultQuizManager(
    internal val workspace: WorkspaceManager,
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

    // Only make() uses this QuizMaker; it shares the same workspace, code map, agent and sandbox
    // as the manager.
    private val maker =
        QuizMaker(workspace, codemap, incidents, agent, sandbox)

    // Prepare jobs run on the manager's scope, so cancelling the scope in close() also stops them;
    // live passes on their progress flow.
    private val jobs = PrepareJobs(scope, notifier, clock)
    override val live: StateFlow<QuizPrepareProgress?> = jobs.live

    // Path of the open workspace folder; fails with 404 when no folder is open.
    private fun root(): String =
        workspace.root?.toString() ?: throw WorkspaceException(404, "No folder open")


  // Two paths: any track set other than exactly the code track goes through make() without the
  // agent; the code track alone draws questions from QuestionGenerator here. In both paths the
  // quiz is saved before the response is returned, so answer() can find it by id.
  override suspend fun start(
      path: String,
      folder: Boolean,
      length: Int,
      seed: Long?,
      topics: List<String>,
      tracks: List<String>
  ): QuizResponse {
    // Resolved first so that a call with no folder open fails with 404 before any work is done.
    val root = root()
    // Slashes are trimmed from both ends, so "/src/quiz/" and "src/quiz" name the same scope; an
    // empty string means the whole folder.
    val at = path.trim('/')
    // Requested lengths are clamped to 3..100: 0 becomes 3 and 500 becomes 100.
    val count = length.coerceIn(MIN_LENGTH, MAX_LENGTH)
    // The check below is plain list equality, so a list holding "code" together with any other
    // track takes the make() path.
    val chosenTracks = QuizTracks.of(tracks)

    // Anything other than the code track alone is built by make().
    if (chosenTracks != listOf("code")) {
      // A missing seed is drawn at random; it is stored with the quiz, and the review response
      // returns it.
      val chosen = seed ?: Random.nextLong()
      val (stored, missing) =
          make(root, at, folder, count, chosenTracks, topics, chosen, false)
      val responses = stored.questions.map { response(it) }
      // Questions flagged again are not counted as fresh.
      val fresh = stored.questions.count { !it.again }
      return QuizResponse(stored.id, at, folder, responses, missing, fresh, tracks = stored.tracks)
    }

    val map = codemap.current()
    val chosen = seed ?: Random.nextLong()
    val now = clock()
    // Only topic ids that belong to this scope are kept, so a list of unknown ids leaves focus
    // null and the quiz falls back to being unfocused.
    val focusOn = if (topics.isEmpty()) emptyList() else codemap.topics(at, folder).filter { it.topic.id in topics }
    val focus = focusOn.takeIf { it.isNotEmpty() }?.let { focusOf(it) }

    // Keys asked within the last 14 days, and keys answered wrong before.
    val (asked, missed) =
        runInterruptible(Dispatchers.IO) {
          // Both lookups run on the IO dispatcher: asked keys use the 14-day cutoff and
          // RECENT_QUIZZES for this scope, while missed keys are taken from the whole root.
          store.askedKeys(root, at, folder, now - RECENT_MS, RECENT_QUIZZES) to store.missedKeys(root)
        }
    val plan =
        withContext(Dispatchers.IO) {
          // The generator's Random is seeded from the chosen seed, so the draw depends on that
          // seed together with the map and the key sets passed in.
          QuestionGenerator(map, workspace, Random(chosen)).generate(at, folder, count, asked, missed, focus)
        }
    // An empty plan is reported as a 409 conflict and nothing is saved.
    if (plan.questions.isEmpty()) {
      throw WorkspaceException(
          409,
          "Nothing to ask about ${at.ifEmpty { "this folder" }} yet: a quiz needs code the index has read, with calls between files.")
    }

    val stored =
        StoredQuiz(
            UUID.randomUUID().toString(),
            root,
            at,
            folder,
            chosen,
            now,
            null,
            plan.questions,
            topics = focusOn.map { it.topic.id })
    // The save happens before the notes are built, so even a quiz that came up short is stored and
    // can be answered.
    runInterruptible(Dispatchers.IO) { store.save(stored) }

    // Example: count 10 with plan.fresh 4 and plan.returned 3 gives 7 < 10, so the quiz counts as
    // short.
    val cameUpShort = plan.fresh + plan.returned < count
    val focusNote =
        when {
          // There is no focus note when no focus was asked for or when every question landed on
          // the focused topics.
          focus == null || plan.focused >= plan.questions.size -> null
          plan.focused == 0 ->
              "Nothing to ask about ${focusOn.joinToString(", ") { it.topic.id }} here: these are about the rest of ${scopeName(at)}."
          else ->
              "${plan.focused} of ${plan.questions.size} are about ${focusOn.joinToString(", ") { it.topic.id }}; the rest are about other code in ${scopeName(at)}."
        }
    val shortNote =
        when {
          // The first branch is a real shortfall in the number of questions; the later branches
          // cover a full quiz that was filled with questions asked before. Example: 10 of 10
          // questions with plan.fresh 0 gives "Nothing new to ask here".
          plan.questions.size < count -> "Only ${plan.questions.size} questions could be made here."
          !cameUpShort -> null
          plan.fresh == 0 -> "Nothing new to ask here: these were asked before."
          else -> "${plan.fresh} new here; the rest were asked before."
        }
    // The two notes are joined with a space, and an empty result becomes null so the client shows
    // no note.
    val missing = listOfNotNull(focusNote, shortNote).joinToString(" ").ifEmpty { null }
    // Suggests the parent folder when the quiz came up short: "src/quiz" gives "src", "src" gives
    // "" (the whole folder), and an empty scope gives null.
    val nearest = if (cameUpShort && at.isNotEmpty()) at.substringBeforeLast('/', "") else null
    val responses = plan.questions.map { response(it) }
    return QuizResponse(stored.id, at, folder, responses, missing, plan.fresh, nearest)
  }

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
        // A single clock read gives both the 14-day cutoff and the quiz's start time.
        val now = clock()
        // Resolve which of this scope's topics the user picked (by id) — only valid ids that belong to this scope yield a focus; else none.
        val picked = if (topics.isEmpty()) emptyList() else codemap.topics(path, folder).filter { it.topic.id in topics }
        // Titles of the picked topics are passed to the maker as labels, while their ids are
        // stored on the quiz.
        val focus = picked.takeIf { it.isNotEmpty() }?.let { focusOf(it) }
        // Questions asked within the last 14 days.
        val seenAfter = now - RECENT_MS
        // This is the same asked/missed lookup that start() does, run on the IO dispatcher.
        val (askedKeys, missedKeys) = runInterruptible(Dispatchers.IO) { store.askedKeys(root, path, folder, seenAfter, RECENT_QUIZZES) to store.missedKeys(root) }
        val focusLabels = picked.map { it.topic.title }   // the picked titles
        // The listener receives the maker's stage updates; in prepare() that listener is the job's
        // board.
        val made = maker.make(root, path, folder, count, tracks, askedKeys, missedKeys, seed, focus, useAgent, listener, focusLabels)
        if (made.questions.isEmpty()) {
            val where = if (path.isEmpty()) "this folder" else path
            // Any notes from the maker are appended after a space, so the user sees why nothing
            // could be made.
            throw WorkspaceException(409, "Nothing to ask about $where in ${tracks.joinToString()} yet." + made.notes.joinToString(" ", " "))
        }
        // The save stage is reported as running before the store write and as done after it, so
        // the board shows when the quiz is saved.
        listener.stage("save", "running")
        // prepare() passes the job id as quizId, so the stored quiz id equals the job id; other
        // callers get a fresh UUID.
        val quiz = StoredQuiz(
            quizId, root, path, folder, seed, now, null,
            made.questions, topics = picked.map { it.topic.id }, tracks = tracks
        )
        runInterruptible(Dispatchers.IO) { store.save(quiz) }
        listener.stage("save", "done")
        // Surface generation notes plus any shortfall — null when nothing to report.
        val notes = buildList {
            addAll(made.notes)
            // Singular wording for a single question: count 5 with 1 made gives "Only one question
            // could be made here."
            if (made.questions.size < count) add("Only ${if (made.questions.size == 1) "one question" else "${made.questions.size} questions"} could be made here.")
        }.joinToString(" ").ifEmpty { null }
        // The notes are null when the maker had none and the quiz reached the full count.
        return Pair(quiz, notes)
    }

    // Returns as soon as the job starts; the quiz is built in the background with the agent
    // allowed, and its progress shows up in live.
    override suspend fun prepare(
        path: String,
        folder: Boolean,
        length: Int,
        tracks: List<String>,
        topics: List<String>,
    ): QuizPrepareStarted {
        val root = root()
        val at = path.trim('/')
        val count = length.coerceIn(MIN_LENGTH, MAX_LENGTH)
        // One seed is drawn for the whole run and passed to make(); the user's topic ids are
        // resolved inside make().
        val chosen = QuizTracks.of(tracks)
        // One seed shared by the whole prepare run.
        val seed = Random.nextLong()
        // The initial progress snapshot for the job: its first field is left empty here, the
        // status is "running", and the stage list comes from PrepareBoard.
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
        // The block runs inside the job with the board as listener, and its returned pair is the
        // saved quiz's id and its notes.
        val id = jobs.start(start) { board ->
            val (quiz, note) = make(
                root = root,
                path = at,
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
                // This check runs after make() has already saved the quiz under the old root, so
                // the job fails with 409 while that stored quiz stays under the old folder.
                throw WorkspaceException(
                    409,
                    "The folder changed while the quiz was prepared. Take it again in this one.",
                )
            }
            quiz.id to note
        }
        return QuizPrepareStarted(id)
    }

    // root() throws 404 when no folder is open, and jobs.stop is only called with the current
    // root.
    override suspend fun stopPreparing(): Boolean = jobs.stop(root())

    override suspend fun topics(path: String, folder: Boolean): QuizTopicsResponse {
        // Called only to require an open folder; its value is not needed here.
        root()
        val at = path.trim('/')
        val map = codemap.current()
        val found = codemap.topics(at, folder)
        return withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher because it reads the plan file; content is set only when
            // scoping yields a path list, and planContent is null when there is no plan file.
            topicsResponse(map, at, folder, found).copy(
                nodes = found,
                content = map.scoping(at, folder).paths()?.let { filtered -> map.prefix(filtered) },
                planContent = codemap.planFile(at, folder)?.readText(),
            )
        }
    }

    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    var timeBusyHook: () -> String = { "" }


    /**
     * Maps each evidence file to the line ranges worth quizzing on: for every evidence span the
     * narrowest outline symbol enclosing it, or the span itself when no symbol encloses it and
     * it covers more than one line.
     */
    internal suspend fun focusOf(topics: List<ScopeTopic>, only: Set<String>? = null): QuizFocus {
        // Places from every given topic are pooled, narrowed to the only set when one is given,
        // and grouped by file, so the outline is fetched once per file.
        val places = topics.flatMap { it.places }
            .filter { only == null || it.file in only }
            .groupBy { it.file }
        return QuizFocus(
            places.mapValues { (file, list) ->
                val lined: List<SummaryEvidence> = list.filter { it.startLine > 0 }
                if (lined.isEmpty()) return@mapValues emptyList()
                val outline: List<SymbolResponse> = workspace.outline(file)
                // Example: evidence 12..14 inside a class 1..200 and a method 10..30 yields
                // 10..30; single-line evidence with no enclosing symbol yields null and is
                // dropped; distinct merges spans that resolve to the same symbol.
                lined.mapNotNull { e ->
                    outline.filter { it.startLine <= e.startLine && e.endLine <= it.endLine }
                        .minByOrNull { it.endLine - it.startLine }
                        ?.let { IntRange(it.startLine, it.endLine) }
                        ?: IntRange(e.startLine, e.endLine).takeIf { e.endLine > e.startLine }
                }.distinct()
            },
        )
    }

    // Builds a new quiz from an old one in this folder, with the same path, seed, topics and
    // tracks, a fresh id and start time, and every question flagged again.
    override suspend fun retake(quizId: String): QuizResponse {
        val root = root()
        val old = runInterruptible(Dispatchers.IO) { store.quiz(quizId) }
            ?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such quiz in this folder")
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
        runInterruptible(Dispatchers.IO) { store.save(quiz) }
        return QuizResponse(
            quiz.id,
            quiz.path,
            quiz.folder,
            quiz.questions.map { response(it) },
            interactionCount = 0,
            tracks = quiz.tracks,
        )
    }

    // The lead text, when present, is tagged "model" for questions authored by "sensei" and "code"
    // for any other author.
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

    private fun JsonElement.str(): String = jsonPrimitive.let { p ->
        p.contentOrNull ?: error("Expected a scalar, got ${p::class.simpleName}: $this")
    }

    // The order is: find the quiz and question, reject a repeat, grade, store the answer, then
    // build the result, which is non-null only once every question has an answer.
    override suspend fun answer(
        quizId: String,
        questionId: String,
        answer: Answer
    ): QuizAnswerResponse {
        val root = root()
        val quiz = runInterruptible(Dispatchers.IO) { store.quiz(quizId) }
            ?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such quiz in this folder")
        val question = quiz.questions.firstOrNull { it.id == questionId }
            ?: throw WorkspaceException(404, "No such question")
        // Reject an already-answered question before grading.
        if (runInterruptible(Dispatchers.IO) { store.answersOf(quizId) }.any { it.questionId == questionId }) {
            throw WorkspaceException(409, "That question was answered already")
        }
        // A written answer is graded from a test run, not a string match.
        val run = if (question.kind in QuestionKinds.WRITTEN) {
            // Written kinds need code, and a missing answer.code is rejected with 400 before the
            // sandbox is touched.
            val code = answer.code ?: throw WorkspaceException(400, "Write the code first.")
            graded(root, question, code)
        } else {
            null
        }
        // For written kinds the test run's passed flag decides correctness; all other kinds go to
        // Grader.correct.
        val correct = run?.passed ?: Grader.correct(question, answer)
        // One clock read stamps both the answer time in the row and the seconds spent:
        // time from this question's turn (previous answer, else quiz start) to now.
        val map = codemap.current()
        val now = clock()
        val given = QuestionKinds.of(question.kind).given(answer)
        val kept = runInterruptible(Dispatchers.IO) {
            // Time spent is measured from the quiz's latest answer, or from its start: started at
            // 1000 with answers at 5000 and 9000 and now 12000 gives 3000 ms; coerceAtLeast(0)
            // keeps a clock step backwards from giving a negative time.
            val since = store.answersOf(quizId).maxOfOrNull { it.answeredAt } ?: quiz.startedAt
            store.answer(
                root,
                StoredAnswer(
                    quizId = quizId,
                    questionId = questionId,
                    subject = question.subject,
                    kind = question.kind,
                    correct = correct,
                    answeredAt = now,
                    hash = map.files[question.subject]?.hash,
                    factKey = question.factKey,
                    given = given,
                    timeMs = (now - since).coerceAtLeast(0L)
                )
            )
        }
        // A false return from store.answer is treated as the question having been answered
        // already, with the same 409 as the check above.
        if (!kept) throw WorkspaceException(409, "That question was answered already")
        // Computed after the write so this answer is counted when deciding whether the quiz is
        // complete.
        val result = runInterruptible(Dispatchers.IO) { this.result(quiz, now) }
        return QuizAnswerResponse(
            questionId = questionId,
            correct = correct,
            expected = question.key,
            explanation = question.explanation,
            chapter = question.chapter,
            subject = question.subject,
            evidence = evidence(question),
            result = result,
            commit = question.extra.commit,
            learn = question.extra.learn,
            run = run
        )
    }

    /**
     * The block the client shows for a question, shaped by the question's kind.
     */
    private fun block(q: Question): Block {
        val snippet = q.extra.snippet
        val task = q.extra.task
        val kind = QuestionKinds.of(q.kind)
        // Branch order matters: a snippet kind that has a snippet wins over the other forms, the
        // line branch excludes snippet kinds, and anything unmatched is shown as a choice block.
        return when {
            // A snippet question shows the snippet's own code.
            kind.snippet && snippet != null -> QuizSnippetBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = snippet.file,
                language = snippet.language,
                startLine = snippet.startLine,
                text = snippet.text
            )

            // A code question shows the task's starter and note.
            kind.form == AnswerForm.CODE && task != null -> QuizCodeBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = task.file,
                language = task.language,
                starter = task.starter,
                note = task.note
            )

            // Which line carries the fact: the file falls back to the subject.
            kind.form == AnswerForm.LINE && !kind.snippet -> QuizLineBlock(
                questionId = q.id,
                prompt = q.prompt,
                file = q.file ?: q.subject,
                startLine = q.startLine,
                endLine = q.endLine
            )

            // Arrange the lines: the options are the lines to put in order.
            kind.form == AnswerForm.ORDER -> QuizOrderBlock(
                questionId = q.id,
                prompt = q.prompt,
                lines = q.options
            )

            else -> QuizChoiceBlock(
                questionId = q.id,
                prompt = q.prompt,
                options = q.options
            )
        }
    }

    /** Runs the tests for a question's code in the sandbox. */
    private suspend fun graded(root: String, q: Question, code: String): QuizTestRun {
        // Without a sandbox, written answers cannot be graded and the call fails with 503.
        val box = sandbox ?: throw WorkspaceException(503, "Tests cannot be run here.")
        // The question's about span is preferred and its evidence is the fallback; this span is
        // read only when the task's own lines cannot be.
        val place = q.about ?: q.evidence
        val task = q.extra.task
        val broken = if (task == null) null else {
            // In "replace" mode the task's file is used; otherwise the mutation's file, or else
            // the question's subject.
            val file = if (task.mode == "replace") task.file else task.mutation?.file ?: q.subject
            // Falls back to the question's own span when the task's lines cannot be read.
            val span: CodeSpanResponse? = workspace.lines(file, task.startLine, task.endLine)
                ?: workspace.lines(place.file, place.startLine, place.endLine)
            // broken stays null when no span could be read or the file is not in the current map,
            // and grading then goes ahead without it.
            when (span) {
                null -> null
                else -> (codemap.current().files[file])?.let {
                    Breakable(it, "", task.startLine, task.endLine, span.text, span.language, emptyList())
                }
            }
        }
        // The test run is shown as work in progress, and each exit below closes it as done,
        // cancelled or failed.
        val told = notifier.begin(Work("quiz-tests", "Your code's tests", root))
        try {
            // grade returns a pair, and only its second part, the test run, is kept.
            val graded = TestDrills(box, Path.of(root)).grade(q, code, broken).second
            told.done(graded.summary)
            return graded
        } catch (e: Exception) {
            // Cancellation is reported as cancelled rather than failed; both kinds of exception
            // are rethrown after reporting.
            if (e is CancellationException) told.cancelled() else told.failed(FailureReason.of(e, "The tests could not be run."))
            throw e
        }
    }

    /** The question's evidence as a code block, with the key's line for line-answer questions. */
    private suspend fun evidence(question: Question): CodeBlock? {
        // There is no evidence block when the evidence lines cannot be read.
        val spanned = workspace.lines(question.evidence.file, question.evidence.startLine, question.evidence.endLine) ?: return null
        // The highlighted line is set only for line-answer kinds: key ["42"] gives 42, while a key
        // that is not a number gives null.
        val lineKey = question.key.firstOrNull()?.toIntOrNull()?.takeIf {
            QuestionKinds.of(question.kind).form == AnswerForm.LINE
        }
        return CodeBlock(spanned.file, spanned.startLine, spanned.endLine, spanned.text, spanned.language, lineKey)
    }

    /** A quiz's result once every question is answered, else `null`; the finish is stored only the first time. */
    private fun result(quiz: StoredQuiz, now: Long): QuizResultResponse? {
        val graded = store.answersOf(quiz.id)
        // Fewer stored answers than questions means the quiz is still open, so there is no result.
        if (graded.size < quiz.questions.size) return null
        val result = resultOf(quiz, graded)
        // The finish is written only while the loaded quiz has no finish time, recording the
        // duration as now minus startedAt.
        if (quiz.finishedAt == null) store.finish(quiz.id, now, now - quiz.startedAt, result.right, result.score, result.rank)
        return result
    }

    /** The result for graded [answers], ranked from the score, plus the prompts of the questions missed. */
    private fun resultOf(quiz: StoredQuiz, answers: List<StoredAnswer>): QuizResultResponse {
        val right = answers.count { it.correct }
        // total is treated as at least 1; example: 7 right of 9 gives 77.8, which rounds to 78.
        val score = ((100.0 * right) / quiz.total.coerceAtLeast(1)).roundToInt()
        // Missed prompts follow the quiz's question order, not the order of the answers.
        val misses = answers.filterNot { it.correct }.map { it.questionId }.toSet()
        return QuizResultResponse(
            quiz.id, right, quiz.total, score, Ranks.of(score),
            quiz.questions.filter { it.id in misses }.map { it.prompt }
        )
    }
        override suspend fun quiz(quizId: String): QuizReviewResponse {
                val root = root()
                val (quiz, answers) =
                        runInterruptible(Dispatchers.IO) {
                                val quiz = store.quiz(quizId)
                                // A quiz stored under another root is treated as missing, the same
                                // as an unknown id.
                                if (quiz == null || quiz.workspace != root) null
                                else quiz to store.answersOf(quizId).associateBy { it.questionId }
                        }
                                ?: throw WorkspaceException(404, "No such quiz in this folder")
                val finished = quiz.finishedAt != null
                val questions =
                        quiz.questions.map { q ->
                                val a = answers[q.id]
                                // Until the quiz is finished, unanswered questions hide their key
                                // and explanation; after it is finished they show them, with
                                // correct reported as false.
                                if (a == null && !finished) QuizReviewQuestion(response = response(q), answered = false)
                                else
                                        QuizReviewQuestion(
                                                response = response(q),
                                                answered = a != null,
                                                correct = a?.correct == true,
                                                given = a?.given ?: emptyList(),
                                                key = q.key,
                                                explanation = q.explanation,
                                                evidence = evidence(q),
                                                commit = q.extra.commit,
                                                learn = q.extra.learn,
                                        )
                        }
                // The result is recomputed from the stored answers and only for a finished quiz.
                return QuizReviewResponse(
                        quiz = item(quiz, answers.values.toList()),
                        seed = quiz.seed,
                        questions = questions,
                        result = if (finished) resultOf(quiz, answers.values.toList()) else null,
                )
        }

        private fun item(q: StoredQuiz, answers: List<StoredAnswer>): QuizHistoryItem {
                // Stored right, score and rank values are preferred; when absent they are derived
                // from the answers given, using the same rounding as resultOf.
                val right = q.right ?: answers.count { it.correct }
                val score =
                        q.score
                                ?: (100.0 * right / q.total.coerceAtLeast(1)).roundToInt()
                return QuizHistoryItem(
                        id = q.id,
                        path = q.path,
                        folder = q.folder,
                        startedAt = q.startedAt,
                        score = score,
                        rank = q.rank ?: Ranks.of(score),
                        right = right,
                        total = q.total,
                        finished = q.finishedAt != null,
                        durationMs = q.durationMs ?: 0,
                        topics = q.topics,
                        topicTitles = q.topics.map { Topics.of(it)?.title ?: it },
                        tracks = q.tracks,
                )
        }

        override suspend fun results(scope: String?): List<QuizHistoryItem> =
                runInterruptible(Dispatchers.IO) { history(root(), scope) }

        private fun history(root: String, scope: String?): List<QuizHistoryItem> {
                // Answers are grouped by quiz once, so each item does a map lookup rather than a
                // new scan.
                val answers = store.answers(root).groupBy { it.quizId }
                val at = scope?.trim('/')
                // The scope filter is an exact path match, so a scope does not include quizzes
                // taken on its subfolders; the newest quizzes come first, by finish time or else
                // start time.
                return store.quizzes(root)
                        .filter { at == null || it.path == at }
                        .sortedByDescending { it.finishedAt ?: it.startedAt }
                        .map { item(it, answers[it.id].orEmpty()) }
        }

        override suspend fun score(scope: String): QuizScoreResponse {
                val root = root()
                val map = codemap.current()
                val answers = runInterruptible(Dispatchers.IO) { store.answers(root) }
                return scoreOf(map, answers, scope.trim('/'))
        }

        // Only files in the "code" category that have a language count; scope "src" matches "src"
        // and "src/a.kt" but not "srcx/a.kt".
        private fun inScope(map: CodeMap, scope: String): List<MapFile> =
                map.files.values
                        .filter { it.category == "code" && it.language != null }
                        .let { all ->
                                if (scope.isEmpty()) all
                                else all.filter { it.path == scope || it.path.startsWith("$scope/") }
                        }

        private fun scoreOf(
                map: CodeMap,
                answers: List<StoredAnswer>,
                scope: String,
        ): QuizScoreResponse {
                // Per-file knowledge is built from every answer in the folder; rollUp then turns
                // it into one score and a coverage figure for the scope.
                val files = inScope(map, scope).let { Knowledge.files(it, answers) }
                val (score, coverage) = Knowledge.rollUp(files)
                return QuizScoreResponse(
                        path = scope,
                        score = score,
                        rank = Ranks.of(score),
                        coverage = coverage,
                        answered = files.sumOf { it.answered },
                        next = Knowledge.next(files),
                )
        }


    override suspend fun stats(scope: String): QuizStatsResponse {
        val root = root()
        val map = codemap.current()
        val at = scope.trim('/')
        return runInterruptible(Dispatchers.IO) {
            val all = store.answers(root)
            val quizzes = store.quizzes(root)
            val files = Knowledge.files(inScope(map, at), all)
            val byPath = map.files

            val answered = files.filter { it.answered > 0 }
            val finished = quizzes.filter { it.finishedAt != null }
            // Takes the last 20 finished quizzes in store order and replays the score using only
            // answers up to each one's finish, against the current map; finishedAt is non-null
            // here because of the filter above.
            val trend = finished.takeLast(TREND).map { scoreOf(map, all.filter { a -> a.answeredAt <= it.finishedAt!! }, at).score }

            // Accuracy over the last 8 weeks, oldest → newest (empty weeks are 0).
            val now = clock()
            val week = 7L * 24 * 60 * 60 * 1000
            // Eight buckets, oldest first: back 7 covers 8 to 7 weeks ago and back 0 covers the
            // last 7 days; a week with no answers scores 0.
            val weekly = (7 downTo 0).map { back ->
                val from = now - (back + 1) * week
                val to = now - back * week
                val bucket = all.filter { it.answeredAt in from..to }
                if (bucket.isEmpty()) 0 else (100.0 * bucket.count { it.correct } / bucket.size).roundToInt()
            }

            // Consecutive days with at least one answer, counting back from today.
            val days = all.map { Instant.ofEpochMilli(it.answeredAt).atZone(zone).toLocalDate() }.toSet()
            var streak = 0
            var day = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
            // No answer today means a streak of 0; answers today, yesterday and three days ago
            // give 2.
            while (day in days) {
                streak++; day = day.minusDays(1)
            }

            val folderOf: (QuizFileScore) -> String = { s -> topDirectory(at, s) }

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
                    QuizKindAccuracy(k, ka.size, ka.count { it.correct })
                },
                strongest = answered.sortedWith(compareByDescending<QuizFileScore> { it.answered }.thenByDescending { it.mastery }).take(LISTED),
                weakest = answered.sortedWith(compareBy<QuizFileScore> { it.mastery }.thenByDescending { it.answered }).take(LISTED),
                stale = answered.filter { it.stale }.sortedByDescending { it.answered },
                history = history(root, null).take(HISTORY),
            )
        }
    }


    override fun close() {
        // The scope is cancelled before the store is closed, so running prepare jobs are stopped
        // first.
        scope.cancel()
        store.close()
    }

    private fun topicTitle(t: ScopeTopic): CharSequence = t.topic.title

    /** The top-level directory that [score]'s path falls under, relative to the [at] directory. */
    private fun topDirectory(at: String, score: QuizFileScore): String {
        // The scope prefix is removed only with its trailing slash; with an empty scope the whole
        // path is kept, so "src/a.kt" gives "src".
        val relative = score.path.removePrefix(if (at.isEmpty()) "" else "$at/")
        return relative.substringBefore('/')
    }

    companion object {
        private const val MIN_LENGTH = 3
        /**
         * The bounds used to clamp the requested quiz length in start() and prepare().
         */
        private const val MAX_LENGTH = 100
        internal const val MAX_TOPICS = 12
        internal const val TOPIC_FILES = 30
        private const val TREND = 20
        private const val WEEKS = 8
        private const val LISTED = 5

        private const val HISTORY = 30
        /**
         * 14 days expressed in milliseconds, 1,209,600,000, used as the recent-question cutoff.
         */
        private const val RECENT_MS = 14L * 24 * 60 * 60 * 1000 // 14 days
        private const val RECENT_QUIZZES = 3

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
}
