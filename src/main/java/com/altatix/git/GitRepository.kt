package com.altatix.git

import java.nio.file.Path

/** SKELETON */
class GitRepository private constructor() : AutoCloseable {
    /** Commits touching [path] ("" for the whole repository), newest first, at most [max]. */
    fun commits(path: String, max: Int): List<GitLogEntry> = TODO()

    /** One entry per commit with all its lines in [from]..[to]; sha null for uncommitted lines. */
    fun blame(path: String, from: Int, to: Int): List<GitBlame>? = TODO()

    override fun close() {}

    companion object {
        /** The repository holding [path], or null outside any. */
        fun shared(path: Path): GitRepository? = TODO()
    }
}

data class GitLogEntry(
    val sha: String,
    val author: String,
    val time: Long,
    val subject: String,
    val body: String,
    val files: List<String>,
)

data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)
