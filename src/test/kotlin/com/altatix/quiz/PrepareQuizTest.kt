/*
 * Tests that a quiz is prepared in the background over the cart repository that TestRepo builds,
 * and that drafted questions are checked before they are kept. The end-to-end tests call
 * DefaultQuizManager.prepare and then read the manager's live flow until its status leaves
 * "running". They use StandInChatModel, no model at all, or a scripted ChatModel that blocks until
 * released. The saved questions are read back from the data folder with stored. The last two tests
 * skip the manager. They build QuizMaterial from the same repository and call QuizAgent and
 * DraftChecker directly, to check the repair prompt and draft refusals kind by kind.
 */
package com.altatix.quiz

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.codemap.CodeMapManager
import com.altatix.git.GitRepository
import com.altatix.quiz.agent.DraftChecker
import com.altatix.quiz.agent.QuizAgent
import com.altatix.quiz.agent.QuizDraft
import com.altatix.quiz.agent.QuizMaterial
import com.altatix.quiz.agent.QuizTools
import com.altatix.quiz.agent.skill.QuizSkills
import com.altatix.quiz.history.HistoryQuestions
import com.altatix.quiz.incident.QuizIncident
import com.altatix.quiz.practice.Mutations
import com.altatix.quiz.practice.SpotBugQuestions
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.quiz.tests.TestDrills
import com.altatix.stub.StandInChatModel
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Preparing a quiz in the background with Sensei, and the checks its drafts go through. */
class PrepareQuizTest {
    private val dir: Path = Files.createTempDirectory("prepare-quiz")
    private val repo = TestRepo(dir.resolve("repo")).apply { cart() }
    private val workspace = WorkspaceManager().apply { open(repo.root) }
    /**
     * This is read only when the lazy manager is first built. A test must therefore set it before
     * it first touches manager. Setting it to null gives DefaultQuizManager.create a null
     * AiModels.
     */
    private var model: ChatModel? = StandInChatModel()
    private val manager by lazy {
        DefaultQuizManager.create(dir.resolve("data"), workspace, CodeMapManager(workspace), model?.let { AiModels(AiSettings("stand-in"), it) })
    }

    @AfterTest
    fun close() {
        manager.close()
        workspace.close()
    }

    /**
     * Prepares the folder "src" with four questions, then suspends until a progress value is no
     * longer "running". The !! cannot fail, because the predicate rejects null. The call fails
     * with a timeout after 60 seconds.
     */
    private suspend fun prepared(tracks: List<String>): QuizPrepareProgress {
        manager.prepare("src", folder = true, length = 4, tracks = tracks)
        return withTimeout(60_000) { manager.live.first { it != null && it.status != "running" }!! }
    }

    @Test
    fun `prepare drafts with Sensei, checks the drafts and saves the quiz`() = runBlocking {
        val done = prepared(listOf("history", "practice"))
        // The job's reason is the assertion message, so a failed run shows why it stopped.
        assertEquals("done", done.status, done.reason)
        assertEquals(listOf("done", "done", "done", "done"), done.stages.map { it.status })
        // For a read such as "Finding lines to break in src/Cart.kt", word 5 after splitting on
        // spaces is the path: Finding(0) lines(1) to(2) break(3) in(4) src/Cart.kt(5).
        val file = done.reads.single { it.startsWith("Finding lines to break in ") }.split(" ")[5]
        // Facts lead with bold or code; a draft leads with Sensei's scenario in plain words.
        val drafted = stored(dir.resolve("data"), done.quizId!!).filter { it.extra.lead?.first()?.isLetter() == true }
        assertEquals(setOf("history_order", "spot_bug"), drafted.map { it.kind }.toSet())
        val bug = drafted.first { it.kind == "spot_bug" }
        assertEquals(file, bug.subject)
        val lines = repo.root.resolve(file).toFile().readLines()
        // An empty string is put ahead of the file's lines, and each mutation's line is reduced by
        // one. The key's single entry must be one of those shifted lines.
        assertTrue(bug.key.single().toInt() in Mutations.of(file, 1, listOf("") + lines).map { it.line - 1 })
    }

    @Test
    fun `without a model the other tracks are made from facts alone`() = runBlocking {
        model = null
        val done = prepared(listOf("history"))
        assertEquals("done", done.status)
        // Stage 1 is the one that calls the model; the next test waits on it while the model
        // blocks. Without a model it is skipped with this exact detail.
        assertEquals("skipped" to "No model is set up: the questions are made from facts alone.", done.stages[1].let { it.status to it.detail })
        assertTrue(stored(dir.resolve("data"), done.quizId!!).all { it.track == "history" })
    }

    @Test
    fun `a stopped job is cancelled and a changed folder fails it`() = runBlocking {
        // The model captures this var rather than a fixed latch. Reassigning it later gives the
        // second half of the test a fresh gate.
        var gate = CountDownLatch(1)
        model = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse =
                ChatResponse.builder().aiMessage(AiMessage.from("{}")).build().also { gate.await(10, TimeUnit.SECONDS) }
        }
        manager.prepare("src", folder = true, length = 4, tracks = listOf("history"))
        // Once stage 1 is running, a model call is blocked on the gate. The stop and the folder
        // change below therefore land in the middle of that call.
        manager.live.first { it?.stages?.get(1)?.status == "running" }
        assertTrue(manager.stopPreparing())
        // This releases the blocked call. The job can only report "cancelled" after the model
        // returns, and it must do so within 20 seconds.
        gate.countDown()
        assertEquals("cancelled", withTimeout(20_000) { manager.live.first { it!!.status != "running" }!!.status })

        gate = CountDownLatch(1)
        manager.prepare("src", folder = true, length = 4, tracks = listOf("history"))
        manager.live.first { it?.stages?.get(1)?.status == "running" }
        // The workspace switches to another folder while the call is blocked. Once the call is
        // released, the job sees the change and fails with the reason asserted below.
        workspace.open(dir.resolve("other").also { Files.createDirectories(it) })
        gate.countDown()
        val failed = withTimeout(20_000) { manager.live.first { it!!.status != "running" }!! }
        assertEquals("failed" to "The folder changed while the quiz was prepared. Take it again in this one.", failed.status to failed.reason)
    }

    @Test
    fun `a reply that is not the object asked for is reported and a second look is asked`() = runBlocking {
        val asked = mutableListOf<String>()
        // The model records the last user message of each request. The first reply is plain prose;
        // every later reply is an empty questions object.
        val models = AiModels(AiSettings("scripted"), object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse {
                asked += (request.messages().last() as UserMessage).singleText()
                return ChatResponse.builder().aiMessage(AiMessage.from(if (asked.size == 1) "Here you go." else "{\"questions\": []}")).build()
            }
        })
        // QuizTools.NONE offers no tools, and one round is allowed. The scripted model is
        // therefore asked exactly twice: the request itself, then one repair.
        val result = QuizAgent(models, QuizTools.NONE, rounds = 1).prepare(material(), mapOf("history" to 1), listOf("history_order"), emptyList(), checker())
        assertEquals(2, asked.size)
        assertTrue("Quiz repair" in asked[1])
        // The first reply's problem stays in dropped even though the repair parsed.
        assertEquals("The answer was not a readable JSON object of the shape asked for.", result.dropped.first())
    }

    private suspend fun material(): QuizMaterial {
        val files = CodeMapManager(workspace).current().files.values.toList()
        val histories = GitRepository.shared(repo.root)!!.use { HistoryQuestions(workspace, Random(1)).read(it, files) }
        val cart = files.first { it.path == "src/Cart.kt" }
        val breakable = SpotBugQuestions(workspace, Random(1)).candidates(listOf(cart))
        val incident = QuizIncident("c1", "Totals wrong", "Totals are off", "the cart sums prices", "src/Cart.kt", 4, 0L)
        return QuizMaterial("src", true, listOf("history", "practice", "tests", "incidents"), files, histories, breakable, emptyMap(), listOf(incident), emptyList(), setOf("kotlin"))
    }

    /**
     * Each call rebuilds the material, running the code map and git again. The sandbox lives in
     * its own "box" folder.
     */
    private suspend fun checker() =
        DraftChecker(material(), workspace, QuizSkills.ALL, TestDrills(Sandbox(dir.resolve("box"), ToolchainTestRunner()), repo.root), Random(1))

    @Test
    fun `each drafted kind is refused when it cites what is not so, and kept when it is`() = runBlocking {
        val checker = checker()
        // git log lists newest first, so src/Cart.kt yields four shas. shas[0] is the day-4
        // empty-cart fix, shas[1] rounding, shas[2] "Apply discounts once" and shas[3] the first
        // commit.
        val shas = repo.git("log", "--format=%H", "--", "src/Cart.kt").lines().filter { it.isNotBlank() }
        val mutation = Mutations.of("src/Cart.kt", 1, repo.root.resolve("src/Cart.kt").toFile().readLines()).first().id
        // This base draft carries the fields that every kind shares. Each case below changes only
        // the kind and what it cites.
        val fine = QuizDraft(prompt = "What?", explanation = "Because.", scenario = "You change the cart.", file = "src/Cart.kt")
        val cases = listOf(
            fine.copy(kind = "history_order", shas = shas.take(3)) to true,
            fine.copy(kind = "history_order", shas = shas.take(2) + "0123456789") to false,
            fine.copy(kind = "history_order", file = "src/Nope.kt", shas = shas.take(3)) to false,
            fine.copy(kind = "spot_bug", symbol = "total", mutation = mutation) to true,
            fine.copy(kind = "spot_bug", symbol = "total", mutation = "m3-boundary-0") to false,
            fine.copy(kind = "history_line", sha = shas.first(), startLine = 2, endLine = 2) to true,
            fine.copy(kind = "history_line", sha = shas.first(), startLine = 3, endLine = 3) to false,
            fine.copy(kind = "history_why", sha = shas[2], startLine = 3, endLine = 4, rationale = "The cart now applies them once.", wrong = listOf("Speed", "Style")) to true,
            fine.copy(kind = "history_why", sha = shas[2], startLine = 3, endLine = 4, rationale = "It was faster.", wrong = listOf("Speed", "Style")) to false,
            fine.copy(kind = "incident", case = "c1") to true,
            fine.copy(kind = "incident", case = "c9") to false,
            fine.copy(kind = "incident", sha = shas.first(), startLine = 2) to true,
            fine.copy(kind = "incident", sha = shas[1], startLine = 5) to false,
            fine.copy(kind = "which_test", symbol = "total", mutation = mutation, tests = listOf("src/CartTest.kt")) to false,
            fine.copy(kind = "predict", file = "src/Util.kt", symbol = "clamp", inputs = mapOf("n" to "-5"), wrong = listOf("0", "5")) to false,
        )
        // Each draft gets its own id "s$i". The failure message names the kind, its index and the
        // checker's problem.
        cases.forEachIndexed { i, (draft, kept) ->
            val drill = checker.check(draft, "s$i")
            assertEquals(kept, drill.question != null, "${draft.kind} #$i: ${drill.problem}")
        }
        // A scenario of only a space is refused even though the cited commits are real.
        assertNull(checker.check(fine.copy(kind = "history_order", scenario = " ", shas = shas.take(3)), "s").question)
        // Checking the first kept draft again, under another id, still yields a question.
        assertNotNull(checker.check(cases[0].first, "s").question)
        val predict = fine.copy(kind = "predict", file = "src/Util.kt", symbol = "clamp", inputs = mapOf("n" to "-5"), wrong = listOf("-5", "5"))
        val q = checker.check(predict, "p").question!!
        // With "-5" and "5" as the wrong options, exactly one option is in the key, and it is
        // labelled "0".
        assertEquals(listOf("0"), q.options.filter { it.id in q.key }.map { it.label })
    }
}
