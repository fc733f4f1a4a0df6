/*
 * Answers git_log by reading up to max commits of a path from the open folder's repository. Each
 * commit is formatted as its short sha, UTC day, author and subject. The file also holds
 * openGitRepository and gitDay, which the other git tools use.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.git.GitRepository
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import tools.jackson.databind.JsonNode

/** The agent's read of a file's commits, newest first. */
class GitLogTool(private val root: () -> Path?) : ReadTool() {

    override val name = "git_log"

    override val title = "Reading a file's commits"

    override val description =
        "The commits that changed a file, newest first: short sha, day, author and subject of each."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("path", "The file, relative to the open folder.")
        .addIntegerProperty("max", "At most this many commits (default $MAX).")
        .required("path")
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        val path = text(args, "path")?.trimStart('/') ?: throw refusal("Give the file's path.")
        // A missing max gives MAX (20). Any given number is clamped to 1..100, so 0 becomes 1 and
        // 500 becomes 100.
        val max = args.get("max")?.takeUnless { it.isNull }?.asInt(MAX)?.coerceIn(1, LIMIT) ?: MAX
        val folder = root() ?: throw refusal("No folder is open.")
        // use closes the repository as soon as commits returns.
        val log = openGitRepository(folder).use { repository -> repository.commits(path, max) }
        if (log.isEmpty()) {
            // An empty log is told apart by whether the path exists on disk. A file that exists
            // simply has no commits; a path that does not exist is reported as absent from both
            // the folder and its history.
            throw refusal(
                if (Files.exists(folder.resolve(path))) "$path has no commits." else "$path is not in the open folder or its history.",
            )
        }
        return toolResult(
            log.joinToString("\n") { "${it.sha.take(8)} ${gitDay(it.time)} ${it.author}: ${it.subject}" },
            "${log.size} commits of $path",
        )
    }

    private companion object {
        const val MAX = 20
        const val LIMIT = 100
    }
}

/** The repository of the open [folder], or a refusal when there is none. */
internal fun openGitRepository(folder: Path): GitRepository =
    GitRepository.shared(folder) ?: throw refusal("The open folder is not in a Git repository.")

/** The UTC day of an epoch-ms time, as 2024-05-01. */
internal fun gitDay(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate().toString()
