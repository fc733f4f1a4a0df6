/*
 * Holds a selected question list with its counts: returned defaults to zero and focused defaults
 * to the list size.
 */
package com.altatix.quiz

internal data class QuizPlan(
    val questions: List<Question>,
    val fresh: Int,
    val pool: Int,
    val returned: Int = 0,
    val focused: Int = questions.size,
)
