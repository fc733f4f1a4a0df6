/*
 * Answers an agent's question about which single lines of a workspace file can be broken on
 * purpose. It first checks that the path is indexed, then keeps only the callable entries of the
 * file's outline. If a function name is given, it reads that callable's lines and lists each
 * mutation from Mutations.of with its id, line, before and after text and description. Without a
 * name, it runs Mutations.of over every callable and lists those with at least one mutation, along
 * with their counts. Bad input ends in a thrown refusal rather than a returned result.
 */
package com.altatix.quiz.agent.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.quiz.practice.Mutations
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.ReadTool
import com.altatix.workspace.tool.refusal
import com.altatix.workspace.tool.toolResult

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * The agent's read access to [Mutations].
 *
 * Without a function the answer is the file's callables that *have* something to break.
 */
class MutationsTool(
    private val workspace: WorkspaceManager,
) : ReadTool() {

    override val name = "list_mutations"

    override val title = "Finding lines to break"

    override val description =
        "The ways one line of a function can be broken on purpose (a boundary moved, a check " +
            "flipped, a negation dropped), each with an id to cite. Without `function`, the " +
            "file's functions that can be broken."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the open folder.")
        .addStringProperty("function", "The function's name, as the file declares it.")
        .required("path")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // Leading slashes are stripped, so "/src/a.kt" and "src/a.kt" name the same file for the
        // index check and every later call.
        val path = text(args, "path")?.trimStart('/') ?: throw refusal("Give the file's path.")
        if (!workspace.isIndexed(path)) {
            throw refusal("$path is not an indexed source file.")
        }
        val function = text(args, "function")

        val callables = workspace.outline(path).filter { it.callable }

        if (function != null) {
            // Several callables can share a name. The one with the smallest line span wins: spans
            // 10-40 and 20-25 give 20-25, and on a tie minByOrNull keeps the first in outline
            // order.
            val symbol = callables
                .filter { it.name == function }
                .minByOrNull { it.endLine - it.startLine }
                ?: throw refusal(
                    "$path declares no function $function.",
                    "call list_mutations without function to list them.",
                )

            val span = workspace.lines(path, symbol.startLine, symbol.endLine)
                ?: throw refusal("$path could not be read.")

            val found = Mutations.of(path, symbol.startLine, span.text.lines())
            if (found.isEmpty()) {
                return toolResult("No line of $function can be broken this way.", "none in $function")
            }

            return toolResult(
                found.joinToString("\n") {
                    "- ${it.id} (line ${it.line}): `${it.before.trim()}` → `${it.after.trim()}`: ${it.description}"
                },
                "${found.size} ways to break $function",
            )
        }

        // A callable whose lines cannot be read is skipped here, while the single-function path
        // above refuses the whole call instead.
        val listed = callables.mapNotNull { symbol ->
            val span = workspace.lines(path, symbol.startLine, symbol.endLine) ?: return@mapNotNull null
            symbol to Mutations.of(path, symbol.startLine, span.text.lines()).size
        }.filter { (_, count) -> count > 0 }

        if (listed.isEmpty()) {
            return toolResult("No function of $path has a line that can be broken this way.", "none in $path")
        }

        return toolResult(
            listed.joinToString("\n") { (symbol, count) ->
                "- ${symbol.name} (lines ${symbol.startLine}-${symbol.endLine}): $count ways"
            },
            "${listed.size} functions of $path",
        )
    }
}
