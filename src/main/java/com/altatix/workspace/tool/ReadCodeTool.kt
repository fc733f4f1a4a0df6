/*
 * Answers read_code by checking the path against the folder's tree and asking
 * WorkspaceManager.lines for the span. Each line of the span is prefixed with its number. When the
 * span was cut at MAX_LINES, a note gives the line to read on from.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reads numbered lines of a file of the open folder. */
class ReadCodeTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "read_code"

    override val title = "Reading code"

    override val description =
        "Reads lines of a file of the open folder, numbered. Without lines, the file from its start."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the open folder.")
        .addIntegerProperty("startLine", "The first line to read, from 1.")
        .addIntegerProperty("endLine", "The last line to read.")
        .required("path")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val path = text(args, "path")?.trimStart('/') ?: throw refusal("Give the file's path.")
        // Any file of the tree passes, not only indexed ones; lines reads the others from disk
        // through read.
        if (path !in workspace.tree().files) {
            throw refusal("$path is not a file of the open folder.", "search_code finds where code is.")
        }
        val start = number(args, "startLine") ?: 1
        // Without endLine, Int.MAX_VALUE is passed, and lines clips it to the file's end.
        val span = workspace.lines(path, start, number(args, "endLine") ?: Int.MAX_VALUE)
            ?: throw refusal("$path has no line $start.", "read it from line 1.")

        // For example, a span starting at 5 with three lines gives '5: …', '6: …' and '7: …'.
        val text = span.text.lines().withIndex().joinToString("\n") { "${span.startLine + it.index}: ${it.value}" }
        val cut = if (span.truncated) "\n… cut here; read on from line ${span.endLine + 1}." else ""
        return toolResult(text + cut, "$path:${span.startLine}-${span.endLine}")
    }

    /** A positive whole-number argument, or null. */
    private fun number(args: JsonNode, name: String): Int? =
        args.get(name)?.takeUnless { it.isNull }?.asInt(0)?.takeIf { it > 0 }
}
