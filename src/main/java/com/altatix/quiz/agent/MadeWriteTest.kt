package com.altatix.quiz.agent

import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.tests.Drill

/** Builds a write-a-test question beside the existing test file [like]. */
internal class MadeWriteTest(
    private val checker: DraftChecker,
    private val id: String,
    private val like: String,
    private val draft: QuizDraft,
) {
    /** Build the write-a-test question for the drawn [m] of [b], matching the named test, against the draft's material. */
    suspend operator fun invoke(b: Breakable, m: Mutation): Drill {
        // checker.drills must be set before this runs, since `!!` throws otherwise.
        // A blank starter is passed as null, the same as no starter at all.
        return checker.drills!!.writeTest(
            id,
            b,
            m,
            like,
            checker.testDrills,
            draft.starter?.takeIf(String::isNotBlank),
            draft.prompt,
            draft.explanation,
        )
    }
}
