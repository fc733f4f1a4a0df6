// STAND-IN: this ChatModel stands in for a real model host, which cannot be had here. It is no model: it
// reads the quiz material and the tool answers out of the request and writes drafts from them.
package com.altatix.stub

import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * A stand-in [ChatModel]: while tools are offered and none has answered, it asks `list_mutations` for the
 * first function the material lists (or `read_code` of the first file); then it answers with one JSON object
 * of drafts for the allowed kinds, made of the commits, the mutations and the cases it was shown.
 */
class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        // Only user messages are read, so system messages are ignored. A real model reads the
        // whole conversation, but here the reply depends only on fixed headings and line shapes in
        // the user text.
        val input = request.messages().filterIsInstance<UserMessage>().joinToString("\n") { it.singleText() }
        val answers = request.messages().filterIsInstance<ToolExecutionResultMessage>()
        val offered = request.toolSpecifications().orEmpty().map { it.name() }
        // At most one tool is called, and only before any tool answer exists. A real model may
        // call any offered tool, any number of times, or none.
        val reply = if (offered.isNotEmpty() && answers.isEmpty()) ask(input, offered) else null
        return ChatResponse.builder().aiMessage(reply ?: AiMessage.from(drafts(input, answers))).build()
    }

    /** The first read: the mutations of the first breakable function, else the first file. */
    private fun ask(input: String, offered: List<String>): AiMessage? {
        val function = section(input, "## Functions that can be broken").firstNotNullOfOrNull { FUNCTION.find(it) }
        if (function != null && "list_mutations" in offered) {
            val (path, name) = function.destructured
            return call("list_mutations", mapOf("path" to path, "function" to name))
        }
        val file = section(input, "## Files").firstNotNullOfOrNull { FILE.find(it) }
        if (file != null && "read_code" in offered) return call("read_code", mapOf("path" to file.groupValues[1]))
        return null
    }

    /**
     * Every call carries the fixed id "call-1", whereas a real provider gives each tool call its
     * own id.
     */
    private fun call(tool: String, arguments: Map<String, String>): AiMessage =
        AiMessage.from(ToolExecutionRequest.builder().id("call-1").name(tool).arguments(Json.write(arguments)).build())

    /** The drafts as one JSON object, one a kind the input allows and the material supports. */
    private fun drafts(input: String, answers: List<ToolExecutionResultMessage>): String {
        val allowed = input.lines().firstOrNull { "Allowed kinds: " in it }
            ?.substringAfter("Allowed kinds: ")?.trimEnd('.')?.split(", ")?.toSet().orEmpty()
        val questions = listOfNotNull(
            order(input).takeIf { "history_order" in allowed },
            spotBug(input, answers).takeIf { "spot_bug" in allowed },
            incident(input).takeIf { "incident" in allowed },
        )
        return Json.write(mapOf("questions" to questions))
    }

    /** history_order over three commits of the first listed file with three different subjects. */
    private fun order(input: String): Map<String, Any>? {
        for (block in input.split("\n### ").drop(1)) {
            val path = block.lineSequence().first().trim()
            val commits = block.lines().drop(1).takeWhile { !it.startsWith("#") }.mapNotNull { COMMIT.find(it)?.destructured }
                .distinctBy { it.component4() }.take(3)
            if (commits.size < 3) continue
            val earliest = commits.reversed()
            return mapOf(
                "kind" to "history_order",
                "file" to path,
                "shas" to commits.map { it.component1() },
                "scenario" to "You are about to change $path and want to know how it came to be as it is.",
                "prompt" to "Put these three changes to $path in the order they were made.",
                "explanation" to "The log of $path, earliest first: " +
                    earliest.joinToString("; ") { (_, day, author, subject) -> "\"$subject\" by $author on $day" } + ".",
            )
        }
        return null
    }

    /** spot_bug with the first mutation id `list_mutations` gave, on the function it was asked about. */
    private fun spotBug(input: String, answers: List<ToolExecutionResultMessage>): Map<String, Any>? {
        val function = section(input, "## Functions that can be broken").firstNotNullOfOrNull { FUNCTION.find(it) } ?: return null
        val (path, name) = function.destructured
        val mutation = answers.filter { it.toolName() == "list_mutations" }
            .flatMap { it.text().lines() }.firstNotNullOfOrNull { MUTATION.find(it) } ?: return null
        val (id, line, rest) = mutation.destructured
        return mapOf(
            "kind" to "spot_bug",
            "file" to path,
            "symbol" to name,
            "mutation" to id,
            "scenario" to "After a small edit to $name in $path, its callers start getting wrong results.",
            "prompt" to "Which line of $name is now broken?",
            "explanation" to "Line $line was changed: ${rest.substringAfterLast("`: ")}. Read $name's guards before editing it.",
        )
    }

    /** An incident for the first confirmed case. */
    private fun incident(input: String): Map<String, Any>? {
        val case = input.lines().firstNotNullOfOrNull { CASE.find(it) } ?: return null
        val (id, title, file, line, cause) = case.destructured
        return mapOf(
            "kind" to "incident",
            "case" to id,
            "file" to file,
            "scenario" to "A report comes in: \"$title\".",
            "prompt" to "Click the line of $file that caused it.",
            "explanation" to "It went wrong at $file:$line. Cause: $cause",
        )
    }

    /** The lines under a material heading, up to the next heading. */
    private fun section(input: String, heading: String): List<String> =
        input.lines().dropWhile { !it.startsWith(heading) }.drop(1).takeWhile { !it.startsWith("## ") }

    private companion object {
        val FUNCTION = Regex("""^- (\S+) (\S+) \(lines \d+-\d+, \d+ ways\)""")
        val FILE = Regex("""^- (\S+) \(""")
        val COMMIT = Regex("""^- ([0-9a-f]{7,}) (\S+) (.*?): "(.*)"(?: \[fix])?$""")
        val MUTATION = Regex("""^- (\S+) \(line (\d+)\): (.*)$""")
        val CASE = Regex("""^- case (\S+): "(.*)" at (.+):(\d+)\. Cause: (.*)$""")
    }
}
