/*
 * Defines the table storing one row per quiz: where it ran, seed, length, timing, result and the
 * chosen topics and tracks. Timing and result columns are nullable, while total is required.
 */
package com.altatix.quiz

import org.jetbrains.exposed.v1.core.Table

internal object QuizzesTable : Table("quiz_quizzes") {
    val id = varchar("id", 64)
    val workspace = varchar("workspace", 1024).index()
    val path = varchar("path", 1024)
    val folder = bool("folder")
    val seed = long("seed")
    val length = integer("length")
    val startedAt = long("started_at")
    val finishedAt = long("finished_at").nullable()
    val durationMs = long("duration_ms").nullable()
    val right = integer("right_count").nullable()
    val total = integer("total")
    val score = integer("score").nullable()
    val rank = varchar("rank", 32).nullable()
    /**
     * Topics are stored as JSON-array text, empty by default.
     */
    val topics = text("topics").default("[]")
    /**
     * The default is a JSON array holding only the code track.
     */
    val tracks = text("tracks").default("[\"${QuizTracks.CODE}\"]")

    override val primaryKey = PrimaryKey(id)
}
