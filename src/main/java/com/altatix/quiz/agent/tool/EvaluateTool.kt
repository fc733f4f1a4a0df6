package com.altatix.quiz.agent.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.NamedValue
import com.altatix.walkthrough.eval.Evaluator
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.ReadTool
import com.altatix.workspace.tool.refusal
import com.altatix.workspace.tool.toolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Runs one function for the given inputs with the evaluator and reports what came of it. What the
 * evaluator cannot run comes back as a stop with its reason.
 */
internal class EvaluateTool(private val workspace: WorkspaceManager) : ReadTool() {

    override val name = "evaluate"
    override val title = "Running a function"
    override val description = "Runs one function for the given inputs with the app's evaluator and says " +
        "what it returns or throws, or where it stopped and why. Inputs are written as the function's " +
        "language writes values (\"5000\", \"\\\"BULK20\\\"\", \"listOf(1, 2)\")."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the open folder.")
        .addStringProperty("function", "The function's name.")
        .addStringProperty(
            "inputs",
            "A JSON object from each parameter's name to its value as the language writes it, " +
                "e.g. {\"total\": \"5000\", \"code\": \"\\\"BULK20\\\"\"}.",
        )
        .required("path", "function", "inputs")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // Leading slashes are dropped so that "/src/A.kt" still resolves inside the open folder.
        val path = text(args, "path")?.trimStart('/') ?: throw refusal("Give the file's path.")
        val function = text(args, "function") ?: throw refusal("Give the function's name.")
        val inputs = inputs(args.get("inputs")) ?: throw refusal("Give inputs as a JSON object of name to value.")
        val run = evaluate(workspace, path, function, inputs)
            ?: throw refusal("$path declares no function $function the evaluator can run.")
        return toolResult(run.second, run.first)
    }

    companion object {
        fun inputs(node: JsonNode?): List<NamedValue>? {
            if (node == null || node.isNull) return null
            // Inputs may also arrive as a string holding the JSON object; a string that does not
            // parse is refused.
            val tree = if (node.isString) {
                runCatching { Json.mapper.readTree(node.asString()) }.getOrNull() ?: return null
            } else {
                node
            }
            // Arrays and scalars are refused; only an object maps names to values.
            if (!tree.isObject) return null
            // A string value is passed as its text; anything else as its JSON.
            return tree.properties().map { (name, value) ->
                NamedValue(name, if (value.isString) value.asString() else value.toString())
            }
        }

        /**
         * Runs the function and puts the answer in words: a short summary first, the full sentence
         * second. Null when there is no function by that name the evaluator can run.
         */
        suspend fun evaluate(
            workspace: WorkspaceManager,
            path: String,
            function: String,
            inputs: List<NamedValue>,
        ): Pair<String, String>? {
            val result = outcome(workspace, path, function, inputs) ?: return null
            // Only these two kinds echo the call; every other kind is reported as a stop.
            if (result.kind == "returned" || result.kind == "threw") {
                val call = inputs.joinToString { "${it.name} = ${it.value}" }
                val line = result.line?.let { " at line $it" }.orEmpty()
                // With inputs total and code, the sentence reads like `discount(total = 5000, code
                // = "BULK20") returned 4000 at line 12.`
                return "${result.kind} ${result.value}" to "$function($call) ${result.kind} ${result.value}$line."
            }
            val line = result.line?.let { " at line $it" }.orEmpty()
            val why = result.why ?: "it could not go on"
            // Without a missing parameter the sentence just ends with a full stop.
            val needs = result.needs?.let { ". It needs a value for $it." } ?: "."
            return "stopped" to "The evaluator stopped$line: $why$needs Use other inputs or another function."
        }

        /**
         * One evaluation, read out as its kind, its answer or failure, the line it ran out on, and,
         * when a parameter was never given, the name to give it.
         */
        class Outcome(
            val kind: String,
            val value: String?,
            val line: Int?,
            val why: String?,
            val needs: String?,
        )

        /** Null when there is no function by that name the evaluator can run. */
        suspend fun outcome(
            workspace: WorkspaceManager,
            path: String,
            function: String,
            inputs: List<NamedValue>,
        ): Outcome? {
            /**
             * Several callables can share the name; the one spanning the fewest lines wins, so a
             * 3-line match is picked over a 40-line one.
             */
            val symbol = workspace.outline(path)
                .filter { it.callable && it.name == function }
                .minByOrNull { it.endLine - it.startLine } ?: return null
            /**
             * The evaluator call blocks, so it runs on the IO pool, and cancelling the coroutine
             * interrupts that thread.
             */
            val evaluation = runInterruptible(Dispatchers.IO) {
                Evaluator(workspace.index).evaluate(WalkEvalRequest(symbol.id, inputs))
            } ?: return null
            if (!evaluation.supported) {
                // The evaluator's notes say why it cannot run this function.
                return Outcome("stopped", null, null, evaluation.notes.joinToString(" "), null)
            }
            /**
             * A supported run without an outcome still reads as a stop, not as a missing function.
             */
            val o = evaluation.outcome ?: return Outcome("stopped", null, null, "it gave no outcome", null)
            return Outcome(o.kind, o.value, o.line, o.why, o.needs)
        }
    }
}
