package com.altatix.quiz.agent.skill

import com.altatix.client.response.quiz.QuizLearn

/**
 * Non-language skills leave construct and learn null. Only QuizSkills.language fills them, always
 * both together.
 */
data class QuizSkill(
    /** Unique skill name. */
    val id: String,
    /** One line on what this skill asks about. */
    val description: String,
    /** The tools the agent needs while using this skill. */
    val tools: List<String>,
    /** The markdown instructions the agent follows. */
    val playbook: String,
    /** Whether this skill applies to the current repository context. */
    val appliesTo: (SkillContext) -> Boolean,
    /**
     * Language constructs this skill looks for, and the reference the
     * explanation cites. Null for skills that aren't language-construct drills.
     */
    val construct: Regex? = null,
    val learn: QuizLearn? = null,
)
