/*
 * Base of the read-only agent tools. run parses the argument string into JSON and hands it to
 * read, which each subclass implements. specification publishes the tool's name, description and
 * parameters. The top-level helpers build refusals, which callers throw as ToolRefusal, and
 * results.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A read-only tool over the open folder: arguments come in as JSON, a refusal is thrown as [ToolRefusal]. */
abstract class ReadTool : AgentTool {
    abstract override val name: String
    abstract val title: String
    abstract val description: String
    abstract val parameters: JsonObjectSchema

    abstract suspend fun read(args: JsonNode): ToolResult

    /** A trimmed, non-blank text argument, or null. */
    protected fun text(args: JsonNode, name: String): String? =
        args.get(name)?.takeUnless { it.isNull }?.asString()?.trim()?.takeIf { it.isNotBlank() }

    override fun specification(): ToolSpecification =
        ToolSpecification.builder().name(name).description(description).parameters(parameters).build()

    /**
     * Blank arguments become {}, so a call with no arguments still parses and every argument reads
     * as absent.
     */
    override suspend fun run(arguments: String): ToolResult =
        read(Json.mapper.readTree(arguments.ifBlank { "{}" }))
}

/** A tool's refusal in words, with a [hint] at what to do instead. */
class ToolRefusal(message: String, val hint: String? = null) : RuntimeException(message) {
    /** The refusal as the model reads it. */
    fun text(): String = listOfNotNull(message, hint?.let { "Hint: $it" }).joinToString(" ")
}

/**
 * This returns the refusal without throwing it, so callers write throw refusal(...).
 */
fun refusal(message: String, hint: String? = null): ToolRefusal = ToolRefusal(message, hint)

fun toolResult(text: String, summary: String): ToolResult = ToolResult(text, summary)
