/*
 * Reads a repository's history by running the git command in the open folder, with --relative so
 * paths come back relative to that folder. log parses git log output framed by record and unit
 * separator characters. blame parses porcelain output into one entry per commit. readBodies fills
 * a cache of commit messages that later blames reuse until close clears it. shared returns an
 * instance only when git finds a top level from the path, and a failing git command gives an empty
 * list or null.
 */
package com.altatix.git

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The git history seen from [folder] (the open folder, perhaps a subfolder of the repository's top):
 * paths in and out are relative to it. Reads run the `git` command.
 */
class GitRepository private constructor(private val folder: Path) : AutoCloseable {
    /** Commit bodies by sha, read once for blame. */
    private val bodies = HashMap<String, String>()

    /** Commits touching [path] ("" for the whole repository), newest first, at most [max]. */
    fun commits(path: String, max: Int): List<GitLogEntry> =
        if (path.isEmpty()) log("-n", "$max") else log("-n", "$max", "--", path)

    /** The commit [sha] names, or null when the repository has none such. */
    fun commit(sha: String): GitLogEntry? = log("-1", sha, "--").firstOrNull()

    /** The diff [sha] made, to [path] only when given; null for an unknown sha. */
    fun diff(sha: String, path: String?): String? =
        git(folder, "show", "--format=", "--no-color", "--no-ext-diff", "--relative", sha, "--", *listOfNotNull(path).toTypedArray())

    /** One entry per commit with all its lines in [from]..[to]; sha null for uncommitted lines. */
    fun blame(path: String, from: Int, to: Int): List<GitBlame>? {
        // A file that cannot be read gives an empty list, the same as an empty range.
        val bytes = try {
            Files.readAllBytes(folder.resolve(path))
        } catch (_: IOException) {
            return emptyList()
        }
        // Lines are counted in bytes: the newlines, plus one for an unterminated last line. For a
        // 10-line file, blame(path, 8, 50) asks git for 8,10, and blame(path, 12, 20) returns
        // empty.
        val count = bytes.count { it == NL } + if (bytes.isNotEmpty() && bytes.last() != NL) 1 else 0
        val last = minOf(to, count)
        if (from < 1 || last < from) return emptyList()
        // A failing git blame also gives an empty list.
        val out = git(folder, "blame", "--porcelain", "-L", "$from,$last", "--", path) ?: return emptyList()

        // Porcelain gives a header per line and a commit's details after its first header only.
        class Group(val sha: String) {
            var author = ""
            var time = 0L
            var subject = ""
            val lines = mutableListOf<Int>()
        }
        // LinkedHashMap keeps the groups in the order their commits first appear in the output.
        val groups = LinkedHashMap<String, Group>()
        var current: Group? = null
        out.lineSequence().forEach { line ->
            val head = line.split(' ')
            when {
                // Lines starting with a tab carry the source text and are skipped.
                line.startsWith('\t') -> {}
                // A header is the sha, the original line, the final line and an optional group
                // size. The final line, the line number in the file now, is recorded, and current
                // moves to this group so the author lines after it fill it. A commit seen again
                // only adds its line.
                head.size >= 3 && SHA.matches(head[0]) -> {
                    current = groups.getOrPut(head[0]) { Group(head[0]) }.also { it.lines += head[2].toInt() }
                }
                line.startsWith("author ") -> current?.author = line.removePrefix("author ")
                // author-time is in seconds and is stored in milliseconds, so 5 becomes 5000.
                line.startsWith("author-time ") -> current?.time = line.removePrefix("author-time ").toLong() * 1000
                line.startsWith("summary ") -> current?.subject = line.removePrefix("summary ")
            }
        }
        // Bodies are read in one go for all commits of this blame, leaving out UNCOMMITTED.
        readBodies(groups.keys.filter { it != UNCOMMITTED })
        // The UNCOMMITTED group has null sha, author and time; every other group takes its body
        // from the cache, or empty when none was read.
        return groups.values.map { g ->
            if (g.sha == UNCOMMITTED) GitBlame(null, null, null, "", "", g.lines)
            else GitBlame(g.sha, g.author, g.time, g.subject, bodies[g.sha].orEmpty(), g.lines)
        }
    }

    /**
     * Only the body cache is cleared; no process stays open between calls.
     */
    override fun close() {
        bodies.clear()
    }

    /** Reads the bodies of the [shas] not read yet, in one `git show`. */
    private fun readBodies(shas: List<String>) {
        // Shas already cached are not asked for again; when all are cached, git is not run.
        val missing = shas.filter { it !in bodies }
        if (missing.isEmpty()) return
        // Each record is the sha, a unit separator, the body, then a record separator; -s leaves
        // out the diff.
        val out = git(folder, "show", "-s", "--format=%H%x1f%b%x1e", *missing.toTypedArray()) ?: return
        out.split(RS).forEach { record ->
            val (sha, body) = record.trimStart().split(US, limit = 2).takeIf { it.size == 2 } ?: return@forEach
            bodies[sha] = body.trim()
        }
    }

    /** `git log` with [args], parsed: each record is RS, the fields split by US, then the NUL-separated files. */
    private fun log(vararg args: String): List<GitLogEntry> {
        // Each commit starts with a record separator, then the sha, author, time, subject and
        // body, each ending with a unit separator. With --name-only and -z, the file names follow
        // the last one, NUL-separated. drop(1) discards the empty text before the first record.
        val out = git(folder, "log", "-z", "--relative", "--full-diff", "--name-only", "--format=%x1e%H%x1f%an%x1f%at%x1f%s%x1f%b%x1f", *args)
            ?: return emptyList()
        return out.split(RS).drop(1).map { record ->
            val f = record.split(US, limit = 6)
            // A name may start with a newline after the format text, which is removed; empty names
            // are dropped.
            val files = f[5].split('\u0000').map { it.removePrefix("\n") }.filter { it.isNotEmpty() }
            // Time is in seconds and becomes milliseconds; the body is trimmed.
            GitLogEntry(f[0], f[1], f[2].toLong() * 1000, f[3], f[4].trim(), files)
        }
    }

    companion object {
        private const val RS = '\u001e'
        private const val US = '\u001f'
        private const val NL = '\n'.code.toByte()
        private const val UNCOMMITTED = "0000000000000000000000000000000000000000"
        /**
         * A full 40-character lowercase hex sha, the form that starts a porcelain header.
         */
        private val SHA = Regex("[0-9a-f]{40}")

        /** The repository holding [path], or null outside any. */
        fun shared(path: Path): GitRepository? =
            git(path, "rev-parse", "--show-toplevel")?.let { GitRepository(path) }
    }
}

/** Runs `git` in [folder] with pathspecs taken literally; its output, or null when it fails. */
internal fun git(folder: Path, vararg args: String): String? = try {
    // --literal-pathspecs makes paths after -- match only themselves, with no wildcards; -C runs
    // git in folder, and its error output is discarded.
    val process = ProcessBuilder(listOf("git", "--literal-pathspecs", "-C", folder.toString(), *args))
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // Closing stdin means git never waits for input.
    process.outputStream.close()
    // All output is read before waitFor; a non-zero exit gives null even when output was read.
    val out = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
    if (process.waitFor() == 0) out else null
} catch (_: IOException) {
    // An IOException, such as when git cannot be started, also gives null.
    null
}

/**
 * One commit from log: time in milliseconds, body trimmed, files relative to the folder.
 */
data class GitLogEntry(
    val sha: String,
    val author: String,
    val time: Long,
    val subject: String,
    val body: String,
    val files: List<String>,
)

/**
 * One blame group: sha, author and time are null for uncommitted lines, and lines are the current
 * line numbers that belong to it.
 */
data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)
