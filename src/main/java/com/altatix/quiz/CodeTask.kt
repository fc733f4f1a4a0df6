/*
 * Holds a code task: the target file, an optional language, starter text, a note and tests, plus a
 * line span and an optional Mutation; the companion names two mode strings.
 */
package com.altatix.quiz

import com.altatix.quiz.practice.Mutation

data class CodeTask(
    val mode: String,
    val file: String,
    val language: String?,
    val starter: String,
    val note: String,
    val tests: List<String>,
    val startLine: Int = 0,
    val endLine: Int = 0,
    val mutation: Mutation? = null,
) {
    companion object {
        const val REPLACE = "replace"
        const val NEW_FILE = "new_file"
    }
}
