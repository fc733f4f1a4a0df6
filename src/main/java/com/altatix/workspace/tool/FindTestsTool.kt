/*
 * Wraps TestFinder for a single name. It calls findAll with a one-element list and LIMIT, then
 * formats that name's result as up to two bulleted sections, or a no-tests message when both are
 * empty.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The agent's way to a function's tests: test files named after it and test lines that call it. */
class FindTestsTool(private val finder: TestFinder) : ReadTool() {
    override val name = "find_tests"

    override val title = "Finding tests"

    override val description =
        "The tests of a function: test files named after it, and test lines that call it as `path:line`."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "The function's name, as the code declares it.")
        .required("name")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val function = text(args, "name") ?: throw refusal("Give the function's name.")
        // getValue cannot fail here, because findAll's associateWith makes a key for every name
        // passed in.
        val found = finder.findAll(listOf(function), LIMIT).getValue(function)
        if (found.named.isEmpty() && found.mentioning.isEmpty()) {
            return toolResult("No test file is named after $function or calls it.", "no tests for $function")
        }
        val text = buildString {
            if (found.named.isNotEmpty()) {
                appendLine("Test files named after $function:")
                found.named.forEach { appendLine("- $it") }
            }
            if (found.mentioning.isNotEmpty()) {
                appendLine("Test lines calling $function:")
                found.mentioning.forEach { appendLine("- ${it.file}:${it.line}") }
            }
        }
        // trimEnd removes the newline that appendLine leaves after the last bullet.
        return toolResult(text.trimEnd(), "${found.named.size} test files, ${found.mentioning.size} calls of $function")
    }

    companion object {
        private const val LIMIT = 20
    }
}
