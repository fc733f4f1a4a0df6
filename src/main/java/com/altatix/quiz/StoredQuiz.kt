package com.altatix.quiz

/** A quiz as stored, with its questions and, once done, a result. */
data class StoredQuiz(
    val id: String,
    val workspace: String,
    val path: String,
    val folder: Boolean,
    val seed: Long,
    val startedAt: Long,
    val finishedAt: Long?,
    val questions: List<Question>,
    val right: Int? = null,
    val score: Int? = null,
    val rank: String? = null,
    val durationMs: Long? = null,
    val total: Int = questions.size,
    val topics: List<String> = emptyList(),
    val tracks: List<String> = listOf("code")
)
