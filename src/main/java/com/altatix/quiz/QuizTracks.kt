/*
 * Names the quiz tracks and normalises a requested track list.
 */
package com.altatix.quiz

internal object QuizTracks {
    const val CODE = "code"
    const val HISTORY = "history"
    const val PRACTICE = "practice"
    const val TESTS = "tests"
    const val INCIDENTS = "incidents"
    const val SKILLS = "skills"

    val ALL = listOf(CODE, HISTORY, PRACTICE, TESTS, INCIDENTS, SKILLS)

    fun of(asked: List<String>): List<String> {
        // Filtering ALL keeps its order, drops unknown names and collapses duplicates;
        // ["tests","code","x"] gives ["code","tests"].
        val picked = ALL.filter { it in asked }
        // An empty result falls back to the code track alone.
        return picked.ifEmpty { listOf(CODE) }
    }
}
