/*
 * Exposed table of recorded answers: one row per question of a quiz, holding the given answer,
 * whether it was correct, and its timing, with workspace indexed.
 */
package com.altatix.quiz

import org.jetbrains.exposed.v1.core.Table

object AnswersTable : Table("quiz_answers") {
    val quizId = varchar("quiz_id", 64)
    val questionId = varchar("question_id", 32)
    val workspace = varchar("workspace", 1024).index()
    val subject = varchar("subject", 1024)
    val kind = varchar("kind", 32)
    val factKey = varchar("fact_key", 1024)
    val given = text("given")
    val correct = bool("correct")
    val answeredAt = long("answered_at")
    val timeMs = long("time_ms")
    val hash = varchar("hash", 64).nullable()
    /**
     * The composite key means a repeated quiz and question pair conflicts with the existing row.
     */
    override val primaryKey = PrimaryKey(quizId, questionId)
}
