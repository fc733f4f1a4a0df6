/*
 * Answers find_references by reading the index's call graph backwards. It keeps the declared
 * functions whose label name matches, gathers each one's incoming edges, and maps every edge to
 * its caller node. The results are formatted as path:line (in Owner.caller), sorted by file then
 * line, with only the first MAX shown plus a count of the rest.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The call sites of a function across the open folder. */
class FindReferencesTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "find_references"

    override val title = "Finding references"

    override val description =
        "Lists where a function of the open folder is called, as `path:line (in caller)`."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The function's name, as declared (`Owner.name` is also taken).")
        .required("name")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // 'Repo.save(x)' becomes 'save': the text before '(' is taken, then the part after the
        // last '.'. The owner is therefore dropped, and every function of that name is matched.
        val name = text(args, "name")?.substringBefore('(')?.substringAfterLast('.')
            ?: throw refusal("Give the function's name.")
        val index = workspace.index
        val declared = index.functions().filter { it.label.substringBefore('(') == name }
        if (declared.isEmpty()) {
            throw refusal("No function named $name is declared in the open folder.", "search_code finds other names.")
        }

        // Edges whose caller id has no node are dropped by mapNotNull.
        val found = declared.flatMap { index.edges(it.id, false) }
            .mapNotNull { edge -> index.node(edge.from)?.let { it to edge.line } }
            .sortedWith(compareBy({ it.first.file }, { it.second }))
            .map { (caller, line) ->
                val owner = if (caller.owner.isEmpty()) "" else "${caller.owner}."
                "${caller.file}:$line (in $owner${caller.label.substringBefore('(')})"
            }
        if (found.isEmpty()) return toolResult("No call to $name() was found.", "no calls to $name")
        // The summary below keeps the full count, not the capped one.
        val more = if (found.size > MAX) "\n… and ${found.size - MAX} more." else ""
        return toolResult(found.take(MAX).joinToString("\n") + more, "${found.size} calls to $name")
    }

    private companion object {
        const val MAX = 50
    }
}
