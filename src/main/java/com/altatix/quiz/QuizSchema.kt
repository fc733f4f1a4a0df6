/*
 * Declares schema version 4 over the three quiz tables, with recreate enabled.
 */
package com.altatix.quiz

import com.altatix.sqlite.SqliteDatabase

internal object QuizSchema {
    val schema = SqliteDatabase.Schema(
        version = 4,
        tables = listOf(QuizzesTable, QuestionsTable, AnswersTable),
        recreate = true,
    )
}
