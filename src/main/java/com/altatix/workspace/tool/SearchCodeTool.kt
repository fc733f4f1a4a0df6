/*
 * Answers search_code by compiling the query, falling back to its literal text when it is not a
 * valid regular expression. It then scans, line by line, the indexed texts of the files under the
 * path prefix. Matching lines come out as path:line: text, with the text trimmed and cut to LINE
 * characters.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Searches the open folder's source files for a regular expression, or for plain text when the query is not one. */
class SearchCodeTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "search_code"

    override val title = "Searching code"

    override val description =
        "Finds the lines of the open folder's source files that match a regular expression (or the text, " +
            "when it is not one), as `path:line: text`."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "A regular expression or plain text.")
        .addStringProperty("path", "Only files whose path starts with this, relative to the open folder.")
        .required("query")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val query = text(args, "query") ?: throw refusal("Give the text to search for.")
        // No path means the empty prefix, which every file starts with.
        val path = text(args, "path")?.trimStart('/') ?: ""
        // For example, 'foo(' is not a valid regular expression, so it is escaped and matches the
        // literal text 'foo('.
        val pattern = runCatching { Regex(query) }.getOrElse { Regex(Regex.escape(query)) }
        val index = workspace.index
        // This is a plain string prefix, so 'src/a' also matches 'src/abc/...'.
        val files = index.files.filter { it.startsWith(path) }
        if (files.isEmpty()) throw refusal("No source file of the open folder is under $path.")

        // The scan is lazy and takes one line past MAX, so it can tell that more lines match
        // without scanning every file.
        val found = files.asSequence().flatMap { file ->
            index.text(file).orEmpty().lineSequence().withIndex()
                .filter { pattern.containsMatchIn(it.value) }
                .map { "$file:${it.index + 1}: ${it.value.trim().take(LINE)}" }
        }.take(MAX + 1).toList()
        if (found.isEmpty()) return toolResult("No line matches $query.", "no matches")
        val more = if (found.size > MAX) "\n… more lines match; narrow the query or the path." else ""
        // The count in the summary is capped at MAX, like the list itself.
        return toolResult(found.take(MAX).joinToString("\n") + more, "${found.size.coerceAtMost(MAX)} lines match $query")
    }

    private companion object {
        const val MAX = 50
        const val LINE = 200
    }
}
