/*
 * Decides whether a question falls inside a chosen set of files and line ranges.
 */
package com.altatix.quiz

class QuizFocus(private val places: Map<String, List<IntRange>>) {
    val files: Set<String> get() = places.keys

    fun holds(q: Question): Boolean {
        val ranges = places[q.subject] ?: return false
        // An empty range list for a file means the whole file is in focus, even for questions
        // without a location.
        if (ranges.isEmpty()) return true
        val about = q.about ?: return false
        if (about.file != q.subject) return false
        val lines = about.startLine..about.endLine
        return ranges.any { it.first <= lines.last && lines.first <= it.last }
    }
}
