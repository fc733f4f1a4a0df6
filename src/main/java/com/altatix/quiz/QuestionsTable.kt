/*
 * Defines the SQLite table that stores each quiz's questions, one row per question. Each row holds
 * the question's content, the file and line span it refers to, and text columns for choices,
 * answer key and extra data.
 */
package com.altatix.quiz

import org.jetbrains.exposed.v1.core.Table

internal object QuestionsTable : Table("quiz_questions") {
    val quizId = varchar("quiz_id", 64)
    val position = integer("position")
    val id = varchar("id", 32)
    val workspace = varchar("workspace", 1024)
    val factKey = varchar("fact_key", 1024)
    val kind = varchar("kind", 32)
    val form = varchar("form", 32)
    val subject = varchar("subject", 1024).index()
    val chapter = varchar("chapter", 32)
    val prompt = text("prompt")
    val choices = text("options")
    val key = text("answer_key")
    val evidence = text("evidence")
    val explanation = text("explanation")
    val file = varchar("file", 1024).nullable()
    val startLine = integer("start_line")
    val endLine = integer("end_line")
    val again = bool("again")
    /**
     * New rows fall back to the code track, which is also the track QuizTracks.of picks when none
     * match.
     */
    val track = varchar("track", 32).default(QuizTracks.CODE)
    val author = varchar("author", 16).default("facts")
    val extra = text("extra").default("{}")

    /**
     * A question id is unique only within its quiz, so the same id can appear in several quizzes.
     */
    override val primaryKey = PrimaryKey(quizId, id)

    init {
        // A non-unique composite index over workspace and fact key, so several rows may share a
        // pair.
        index(isUnique = false, workspace, factKey)
    }
}
