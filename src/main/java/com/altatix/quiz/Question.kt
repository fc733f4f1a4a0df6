package com.altatix.quiz

import com.altatix.client.response.block.QuizOption

/**
 * copy(kind = ...) keeps the old track, because the default is computed only at construction; pass
 * track when changing kind.
 */
data class Question(
    val id: String,
    val kind: String,
    val subject: String,
    val chapter: String,
    val prompt: String,
    val options: List<QuizOption> = emptyList(),
    val key: List<String>,
    val evidence: Evidence,
    val explanation: String,
    val file: String? = null,
    val startLine: Int = 0,
    val endLine: Int = 0,
    val factKey: String = "",
    val form: String = "",
    val again: Boolean = false,
    val about: Evidence? = null,
    /** defaults to the track derived from [kind] */
    val track: String = QuestionKinds.trackOf(kind),
    /** who wrote this question: [FACTS] or [SENSEI] */
    val author: String = FACTS,
    /**
     * Mode-only sidecars:
     * [QuestionExtra.lead], [QuestionExtra.snippet], [QuestionExtra.task],
     * [QuestionExtra.commit] and [QuestionExtra.learn].
     */
    val extra: QuestionExtra = QuestionExtra(),
) {
    companion object {
        /**
         * The author tags are plain strings, so any other value passes through unchecked.
         */
        const val FACTS = "facts"
        const val SENSEI = "sensei"
    }
}
