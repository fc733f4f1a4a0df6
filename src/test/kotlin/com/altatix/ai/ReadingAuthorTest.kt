/*
 * Drives ReadingAuthor with a scripted ChatModel and stub tools to check its tool loop. The tests
 * cover three things. The tool calls of one reply run concurrently and are reported. Refusals and
 * unknown tools come back to the model as tool results. The last round is sent without tools and
 * with the final wording. Scripted keeps every request, so each test can inspect what the model
 * was sent.
 */
package com.altatix.ai

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.LoopWording
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.tool.refusal
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReadingAuthorTest {
    /** Answers each request with the next scripted reply, and keeps the requests. */
    private class Scripted(vararg replies: AiMessage) : ChatModel {
        val requests = mutableListOf<ChatRequest>()
        /**
         * Replies are used in order, and a request beyond the scripted ones makes removeFirst
         * throw.
         */
        private val left = ArrayDeque(replies.toList())

        override fun doChat(request: ChatRequest): ChatResponse {
            requests += request
            return ChatResponse.builder().aiMessage(left.removeFirst()).build()
        }
    }

    private class Tool(override val name: String, val body: suspend () -> String) : AgentTool {
        override fun specification(): ToolSpecification = ToolSpecification.builder().name(name).build()

        override suspend fun run(arguments: String) = ToolResult(body(), name)
    }

    /**
     * The lambda builds the tool instructions from rounds and tool names, so with rounds 4 and
     * tools a and b it ends in 'Use a, b for 3 steps.'.
     */
    private val wording = LoopWording("test", "test", "No more tools.") { rounds, tools, _ -> "Use ${tools.joinToString()} for ${rounds - 1} steps." }

    private fun calls(vararg names: String) =
        AiMessage.from(names.mapIndexed { i, n -> ToolExecutionRequest.builder().id("c$i").name(n).arguments("{\"n\":$i}").build() })

    private fun results(request: ChatRequest) =
        request.messages().filterIsInstance<ToolExecutionResultMessage>().associate { it.toolName() to it.text() }

    private fun draft(model: Scripted, rounds: Int, tools: List<AgentTool>, reads: MutableList<ToolRead> = mutableListOf(), texts: MutableList<String> = mutableListOf()) =
        runBlocking {
            // withTimeout turns a hang into a test failure after 5 seconds.
            withTimeout(5_000) {
                ReadingAuthor(AiModels(AiSettings("m"), model), wording)
                    .draft(AuthorRequest("system", "task", rounds, tools, ""), { texts += it }, { reads += it })
            }
        }

    @Test
    fun `the tool calls of one step run side by side and are reported`() {
        val bStarted = CompletableDeferred<Unit>()
        // a waits until b has started. If the calls ran one at a time with a first, the test would
        // hang until withTimeout ended it.
        val a = Tool("a") { bStarted.await(); "from a" }
        val b = Tool("b") { bStarted.complete(Unit); "from b" }
        val model = Scripted(calls("a", "b"), AiMessage.from("done"))
        val reads = mutableListOf<ToolRead>()

        assertEquals("done", draft(model, 4, listOf(a, b), reads))
        // Reads are reported in call order, with their raw argument text.
        assertEquals(listOf(ToolRead("a", "{\"n\":0}"), ToolRead("b", "{\"n\":1}")), reads)
        assertEquals(mapOf("a" to "from a", "b" to "from b"), results(model.requests[1]))
        // The user message at index 1 of the first request ends with the wording's tool
        // instructions: rounds 4 gives 3 steps.
        assertTrue((model.requests[0].messages()[1] as UserMessage).singleText().endsWith("Use a, b for 3 steps."))
    }

    @Test
    fun `a refusal or an unknown tool reaches the model as the answer`() {
        val no = Tool("no") { throw refusal("Not here.", "look elsewhere.") }
        val model = Scripted(calls("no", "gone"), AiMessage.from("done"))

        draft(model, 4, listOf(no))
        val answers = results(model.requests[1])
        assertEquals("Not here. Hint: look elsewhere.", answers["no"])
        // The unknown tool's answer is only checked to contain the tool's name.
        assertTrue("gone" in answers.getValue("gone"))
    }

    @Test
    fun `after rounds - 1 steps the final wording goes without tools`() {
        // There are three replies: text with a call, a call alone, then the answer. With rounds 3,
        // two requests carry tools and the third goes without them.
        val model = Scripted(AiMessage.from("looking", calls("t").toolExecutionRequests()), calls("t"), AiMessage.from("answer"))
        val texts = mutableListOf<String>()

        assertEquals("answer", draft(model, 3, listOf(Tool("t") { "seen" }), texts = texts))
        assertEquals(3, model.requests.size)
        assertTrue(model.requests[1].toolSpecifications().isNotEmpty())
        val last = model.requests[2]
        assertTrue(last.toolSpecifications().isNullOrEmpty())
        assertEquals("No more tools.", (last.messages().last() as UserMessage).singleText())
        // Only the replies' text parts reach the texts callback; the second reply has no text and
        // adds nothing.
        assertEquals(listOf("looking", "answer"), texts)
    }
}
