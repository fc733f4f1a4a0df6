/*
 * Runs a model with tools in a bounded loop. draft sends the system rules and the task, runs every
 * tool call of a reply side by side, and appends the results to the history. It repeats until a
 * reply makes no calls or the rounds run out, when the final note asks for an answer with no tools
 * offered. AuthorRequest supplies the content and LoopWording the phrasing. Model text goes to
 * onText and each call to onRead as it happens.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.ai.ChosenModel
import com.altatix.ai.ModelChoice
import com.altatix.workspace.tool.ToolRefusal
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** What the author is asked: its [system] rules, the [task], how many [rounds] of reading, with which [tools]. */
class AuthorRequest(val system: String, val task: String, val rounds: Int, val tools: List<AgentTool>, val playbook: String)

/** How a reading loop is worded: its [intro] to the tools, and the [final] note that ends them. */
class LoopWording(
    val kind: String,
    val label: String,
    val final: String,
    val intro: (rounds: Int, tools: List<String>, playbook: String) -> String,
)

/**
 * A model that reads with tools before it answers: up to `rounds - 1` steps of tool calls, the calls of one
 * step side by side, then one last call with [LoopWording.final] and no tools.
 */
class ReadingAuthor(private val models: AiModels, private val wording: LoopWording) {
    /**
     * With rounds = 3, at most two tool steps run and the third ask has no tools; with rounds 1 or
     * less the repeat never runs and the first ask is the final one.
     */
    suspend fun draft(request: AuthorRequest, onText: (String) -> Unit, onRead: (ToolRead) -> Unit): String {
        val model = models.choosing(ModelChoice(models.settings.model, models.settings.thinking))
        val tools = request.tools.associateBy { it.name }
        val specifications = request.tools.map { it.specification() }
        val intro = wording.intro(request.rounds, request.tools.map { it.name }, request.playbook)
        val messages = mutableListOf<ChatMessage>(
            SystemMessage.from(request.system),
            UserMessage.from("${request.task.trimEnd()}\n\n$intro"),
        )
        repeat(request.rounds - 1) {
            val reply = ask(model, messages, specifications, onText)
            // A reply without tool calls ends the draft at once with its text; the final note is
            // then never sent.
            if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            // The reply holding the requests is added before their results, so each result message
            // follows the message that asked for it.
            messages += reply
            val calls = reply.toolExecutionRequests()
            // onRead is told of every call of the step before any of them runs.
            calls.forEach { onRead(ToolRead(it.name(), it.arguments())) }
            // All calls of one step run concurrently. awaitAll keeps the results in call order,
            // and coroutineScope returns only when every call has finished.
            messages += coroutineScope { calls.map { call -> async { run(tools[call.name()], call) } }.awaitAll() }
        }
        messages += UserMessage.from(wording.final)
        return ask(model, messages, emptyList(), onText).text().orEmpty()
    }

    private suspend fun ask(
        model: ChosenModel,
        messages: List<ChatMessage>,
        tools: List<ToolSpecification>,
        onText: (String) -> Unit,
    ): AiMessage {
        // The history is copied with toList, so the request does not see messages added to it
        // later.
        val chat = ChatRequest.builder().messages(messages.toList()).toolSpecifications(tools).build()
        val reply = model.chat(wording.label, chat).aiMessage()
        // Empty or null reply text is not passed to onText.
        reply.text()?.takeIf { it.isNotEmpty() }?.let(onText)
        return reply
    }

    /** One tool call's answer; a refusal, an unknown tool or a failure is the answer the model reads. */
    private suspend fun run(tool: AgentTool?, call: ToolExecutionRequest): ToolExecutionResultMessage {
        // A missing tool, a ToolRefusal and any other exception all become text the model reads,
        // so a failing tool does not end the draft. CancellationException is caught first and
        // rethrown, because as an Exception it would otherwise be turned into text and
        // cancellation lost.
        val text = try {
            tool?.run(call.arguments())?.text ?: "There is no tool named ${call.name()}."
        } catch (e: CancellationException) {
            throw e
        } catch (e: ToolRefusal) {
            e.text()
        } catch (e: Exception) {
            "${call.name()} failed: ${e.message ?: e.javaClass.simpleName}"
        }
        return ToolExecutionResultMessage.from(call, text)
    }
}
