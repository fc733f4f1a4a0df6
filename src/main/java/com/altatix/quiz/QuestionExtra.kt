package com.altatix.quiz

import com.altatix.client.response.quiz.QuizCommit
import com.altatix.client.response.quiz.QuizLearn

/**
 * Mode-only question sidecars; all absent by default.
 */
data class QuestionExtra(
    val lead: String? = null,
    val snippet: Snippet? = null,
    val task: CodeTask? = null,
    val commit: QuizCommit? = null,
    val learn: QuizLearn? = null,
)
