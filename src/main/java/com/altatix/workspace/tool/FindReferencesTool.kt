package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** SKELETON */
class FindReferencesTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = ""
    override val title = ""
    override val description = ""
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
    override suspend fun read(args: JsonNode): ToolResult = TODO()
}
