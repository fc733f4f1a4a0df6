/*
 * Sets out what ReadingAuthor drives. A tool is found by its name, described to the model by its
 * specification, and run on the model's JSON arguments, giving text for the model and a summary
 * for people. ToolRead records each call as it is made.
 */
package com.altatix.ai.agent

import dev.langchain4j.agent.tool.ToolSpecification

/** A tool the model may call: its name, its specification, and a run on JSON arguments. */
interface AgentTool {
    val name: String

    fun specification(): ToolSpecification

    suspend fun run(arguments: String): ToolResult
}

/** What a tool gives back: the [text] the model reads, and a short [summary] for people. */
data class ToolResult(val text: String, val summary: String)

/** One tool call the model made, with its JSON arguments. */
data class ToolRead(val tool: String, val arguments: String)
