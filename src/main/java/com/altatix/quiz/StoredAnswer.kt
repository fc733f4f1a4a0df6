package com.altatix.quiz

/**
 * One answered question; given defaults to no choices and timeMs to zero.
 */
data class StoredAnswer(
    val quizId: String,
    val questionId: String,
    val subject: String,
    val kind: String,
    val correct: Boolean,
    val answeredAt: Long,
    val hash: String?,
    /** Identity of the underlying fact; empty when not set. */
    val factKey: String = "",
    val given: List<String> = emptyList(),
    val timeMs: Long = 0L
)
