package com.altatix.quiz.agent

import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.tests.Drill

/** Builds a fill-in-blank question over the tests the draft names, or the tests of the unit itself. */
internal class MadeFillIn(
    private val checker: DraftChecker,
    private val id: String,
    private val draft: QuizDraft,
) {
    /** Build the fill-in-blank question for [b], over the draft's material or its covering tests. */
    suspend operator fun invoke(b: Breakable): Drill {
        // checker.drills must be set before this runs, since `!!` throws otherwise.
        val drills = checker.drills!!
        val named = checker.existing(draft.tests)
        // When none of the named tests exist, or none were named, the unit's own tests are the
        // material.
        val material = named.ifEmpty { checker.material.testsOf(b) }
        return drills.fillIn(id, b, material, draft.prompt, draft.explanation)
    }
}
