package com.altatix.quiz.agent

/**
 * A single question draft. Every field has a default, so a draft can be built from
 * named arguments or with the no-argument constructor.
 */
data class QuizDraft(
    /** Question kind. */
    val kind: String = "",

    val file: String? = null,
    val symbol: String? = null,
    /** Optional line window; null when not given. */
    val startLine: Int? = null,
    val endLine: Int? = null,
    val sha: String? = null,
    val shas: List<String> = emptyList(),

    val mutation: String? = null,
    val tests: List<String> = emptyList(),
    val like: String? = null,
    val starter: String? = null,
    val case: String? = null,
    val inputs: Map<String, String> = emptyMap(),
    val wrong: List<String> = emptyList(),
    val skill: String? = null,
    val options: List<String> = emptyList(),
    /** Index into [options]; null when not given. */
    val answer: Int? = null,

    val prompt: String = "",
    val explanation: String = "",

    val scenario: String = "",
    val rationale: String = "",
)
