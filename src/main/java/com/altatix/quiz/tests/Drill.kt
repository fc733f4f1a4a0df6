package com.altatix.quiz.tests

import com.altatix.quiz.Question

/**
 * A quiz drill: a [question] to answer, or a [problem] explaining
 * why we couldn't make one. Use [refused] for the failure case.
 */
data class Drill(
    val question: Question? = null,
    val problem: String? = null,
) {
    /**
     * refused leaves question null, so only problem is set.
     */
    companion object {
        fun refused(problem: String) = Drill(problem = problem)
    }
}
