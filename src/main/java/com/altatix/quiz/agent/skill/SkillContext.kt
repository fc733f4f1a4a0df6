package com.altatix.quiz.agent.skill

/**
 * Inputs a skill is checked against.
 *
 * [tracks] — the quiz's tracks. [languages] — the languages of the files in scope. The three booleans
 * are flags for history, tests and incidents.
 */
data class SkillContext(
    val tracks: List<String>,
    val languages: Set<String>,
    val history: Boolean,
    val tests: Boolean,
    val incidents: Boolean,
)
