package com.altatix.quiz.agent

import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.practice.SpotBugQuestions
import com.altatix.quiz.tests.Drill

/** Builds a spot-the-bug question for a mutation, worded by the draft. */
internal class MadeDrill(
    private val id: String,
    private val draft: QuizDraft,
) {
    /** Build the question for the drawn [m] of [b], offering the draft's wording. */
    suspend operator fun invoke(b: Breakable, m: Mutation): Drill =
        Drill(
            SpotBugQuestions.question(id, b, m, draft.prompt, draft.explanation),
        )
}
