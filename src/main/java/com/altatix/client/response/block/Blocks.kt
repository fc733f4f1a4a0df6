/*
 * The blocks a client renders. Block is sealed, so a when over it can list every kind, as the
 * example's show does for the quiz blocks. Each quiz block carries the questionId its answer goes
 * back to, and what the client needs to display the question: options, a line range, a snippet, or
 * a file with starter code.
 */
package com.altatix.client.response.block

/** What the client shows. */
sealed interface Block

/**
 * Plain text with a type string; the example prints only the text of such blocks.
 */
data class TextBlock(val text: String, val type: String) : Block

/**
 * A span of code; lineKey, when set, picks one of its lines.
 */
data class CodeBlock(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val language: String?,
    val lineKey: Int? = null,
) : Block

/**
 * An option of a choice question or a line of an order question; its id is what the user answers
 * with.
 */
data class QuizOption(val id: String, val label: String, val detail: String? = null)

data class QuizChoiceBlock(val questionId: String, val prompt: String, val options: List<QuizOption>) : Block

data class QuizCodeBlock(
    val questionId: String,
    val prompt: String,
    val file: String,
    val language: String?,
    val starter: String,
    val note: String,
) : Block

/**
 * A question about a range of lines in file; the example asks for one line number from it.
 */
data class QuizLineBlock(
    val questionId: String,
    val prompt: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
) : Block

data class QuizOrderBlock(val questionId: String, val prompt: String, val lines: List<QuizOption>) : Block

/**
 * text is numbered from startLine, so its first line is line startLine of the file.
 */
data class QuizSnippetBlock(
    val questionId: String,
    val prompt: String,
    val file: String,
    val language: String?,
    val startLine: Int,
    val text: String,
) : Block
