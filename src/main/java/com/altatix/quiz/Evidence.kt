/*
 * Points at a span of lines, from startLine to endLine, within one named file.
 */
package com.altatix.quiz

data class Evidence(
    val file: String,
    val startLine: Int,
    val endLine: Int,
)
