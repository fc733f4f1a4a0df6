/*
 * Answers git_history by reading the path and line range from the arguments and opening the open
 * folder's repository inside use, so it is closed afterwards. It checks that the file exists and
 * has a commit, then blames the range. Each blame entry becomes one line with its commit's
 * details, or 'uncommitted' when it has no sha. The entry's line numbers are then joined into runs
 * by ranges.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** The agent's read of who wrote which lines of a file, grouped by commit. */
class GitHistoryTool(private val root: () -> Path?) : ReadTool() {

    override val name = "git_history"

    override val title = "Reading who wrote the lines"

    override val description =
        "Who wrote which lines of a file, or of its lines `startLine` to `endLine`: " +
            "each commit with its short sha, author, day, subject and the lines it still holds."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the open folder.")
        .addIntegerProperty("startLine", "The first line (default 1).")
        .addIntegerProperty("endLine", "The last line (default the file's end).")
        .required("path")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val path = text(args, "path")?.trimStart('/') ?: throw refusal("Give the file's path.")
        // A missing or null startLine gives 1, and zero or negative values are raised to 1.
        // endLine gets no such lower bound.
        val start = args.get("startLine")?.takeUnless { it.isNull }?.asInt(1)?.coerceAtLeast(1) ?: 1
        val end = args.get("endLine")?.takeUnless { it.isNull }?.asInt(Int.MAX_VALUE) ?: Int.MAX_VALUE
        val folder = root() ?: throw refusal("No folder is open.")
        val blame = openGitRepository(folder).use { repository ->
            if (!Files.isRegularFile(folder.resolve(path))) throw refusal("$path is not a file of the open folder.")
            // This is checked before blame, so a file git never committed gets its own refusal.
            if (repository.commits(path, 1).isEmpty()) throw refusal("$path has no commits.")
            repository.blame(path, start, end).orEmpty()
        }
        // blame is also empty when the repository's blame returned null, through orEmpty.
        if (blame.isEmpty()) throw refusal("$path has no line $start.")
        return toolResult(
            blame.joinToString("\n") {
                val who = if (it.sha == null) "uncommitted" else "${it.sha.take(8)} ${it.author} ${gitDay(it.time!!)}: ${it.subject}"
                "$who — lines ${ranges(it.lines)}"
            },
            "${blame.size} commits in $path",
        )
    }

    /** Sorted line numbers joined into runs, e.g. "3–5, 9". */
    private fun ranges(lines: List<Int>): String {
        val runs = mutableListOf<IntRange>()
        lines.sorted().forEach { n ->
            val last = runs.lastOrNull()
            // For example, 9, 3, 4, 5 sorts to 3, 4, 5, 9. Then 4 and 5 extend 3..3 to 3..5 and 9
            // starts a new run, giving '3–5, 9'. A repeated number starts its own one-number run,
            // since it is not last.last + 1.
            if (last != null && n == last.last + 1) runs[runs.size - 1] = last.first..n else runs += n..n
        }
        return runs.joinToString(", ") { if (it.first == it.last) "${it.first}" else "${it.first}–${it.last}" }
    }
}
