/*
 * Answers git_show. The sha is first checked against a hex pattern and the commit looked up. When
 * a path is given, the commit must list it among its files before the diff is narrowed to that
 * file. The header, the optional body and the diff are built into one text, with the diff cut at
 * CAP characters.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** The agent's read of one commit: its message and its diff, of one file when given. */
class GitShowTool(private val root: () -> Path?) : ReadTool() {

    override val name = "git_show"

    override val title = "Reading a commit"

    override val description =
        "A commit's subject, author, day and message body, with the diff it made; " +
            "with `path`, only the diff of that file."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("sha", "The commit's sha, full or its first 8 characters.")
        .addStringProperty("path", "The file, relative to the open folder.")
        .required("sha")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val sha = text(args, "sha") ?: throw refusal("Give the commit's sha.")
        // A sha must be 4 to 40 hex digits in either case. Anything else is refused before the
        // repository is opened.
        if (!SHA.matches(sha)) throw refusal("$sha is not a commit sha.", "call git_log to list a file's commits.")
        val path = text(args, "path")?.trimStart('/')
        val folder = root() ?: throw refusal("No folder is open.")
        val (commit, diff) = openGitRepository(folder).use { repository ->
            val commit = repository.commit(sha)
                ?: throw refusal("The repository has no commit $sha.", "call git_log to list a file's commits.")
            // A path that is missing from commit.files is refused before the diff is requested.
            if (path != null && path !in commit.files) {
                throw refusal("${sha.take(8)} does not change $path.", "call git_show without path for the whole diff.")
            }
            // The diff uses commit.sha, the commit's own sha, rather than the text given in the
            // arguments.
            commit to repository.diff(commit.sha, path).orEmpty()
        }
        val text = buildString {
            appendLine("${commit.sha} ${gitDay(commit.time)} ${commit.author}: ${commit.subject}")
            // When a body is present, it sits between the header and the diff, each set off by a
            // blank line.
            if (commit.body.isNotEmpty()) append('\n').appendLine(commit.body)
            append('\n')
            // append(diff, 0, CAP) copies the first CAP characters and is followed by a note
            // giving the cut.
            if (diff.length > CAP) append(diff, 0, CAP).append("\n… (diff cut at $CAP characters)") else append(diff)
        }
        return toolResult(text.trimEnd(), "${commit.sha.take(8)}: ${commit.subject}")
    }

    private companion object {
        const val CAP = 12_000
        val SHA = Regex("[0-9a-fA-F]{4,40}")
    }
}
