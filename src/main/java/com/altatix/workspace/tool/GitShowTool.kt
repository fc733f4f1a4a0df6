package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** SKELETON */
class GitShowTool(private val root: () -> Path?) : ReadTool() {
    override val name = ""
    override val title = ""
    override val description = ""
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
    override suspend fun read(args: JsonNode): ToolResult = TODO()
}
