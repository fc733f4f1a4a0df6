package com.altatix.quiz

/** A slice of source text from a file, beginning at startLine. */
data class Snippet(
    val file: String,
    val language: String?,
    val startLine: Int,
    val text: String
)
