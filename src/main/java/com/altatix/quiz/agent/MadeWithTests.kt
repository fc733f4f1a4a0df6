package com.altatix.quiz.agent

import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.tests.Drill

/** Builds a which-test question over the existing tests the draft names. */
internal class MadeWithTests(
    private val checker: DraftChecker,
    private val id: String,
    private val draft: QuizDraft,
) {
    /** Build the which-test question for the drawn [m] of [b], against the draft's material. */
    suspend operator fun invoke(b: Breakable, m: Mutation): Drill {
        // checker.drills must be set before this runs, since `!!` throws otherwise.
        // The question uses only the draft's tests that checker.existing returns.
        return checker.drills!!.whichTest(id, b, m, checker.existing(draft.tests), draft.prompt, draft.explanation)
    }
}
