package com.altatix.quiz

/**
 * A reader's response. One field per [AnswerForm].
 */
data class Answer(
    val choice: String? = null,
    val line: Int? = null,
    val order: List<String> = emptyList(),
    val code: String? = null,
)
