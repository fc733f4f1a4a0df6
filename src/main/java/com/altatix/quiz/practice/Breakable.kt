package com.altatix.quiz.practice

import com.altatix.codemap.MapFile

// A function we may break, and the ways we may break it.
class Breakable(
    val file: MapFile,
    val name: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val language: String?,
    val mutations: List<Mutation>,
) {
    // The function body with one mutation applied.
    fun broken(mutation: Mutation): String {
        val lines = text.lines().toMutableList()
        // Mutation line is file-based: startLine 10, line 12 replaces the third line.
        lines[mutation.line - startLine] = mutation.after
        return lines.joinToString("\n")
    }
}
