package com.altatix.quiz.agent

import com.altatix.quiz.tests.Drill

/** Builds a write-a-test drill beside the existing test file the draft names in `like`. */
internal class MadeLike(
    private val draft: QuizDraft,
    private val checker: DraftChecker,
    private val file: String?,
    private val id: String,
) {
    /** Build the write-a-test drill, refusing when `like` is missing or not an existing test file. */
    suspend operator fun invoke(): Drill {
        // Stripping leading slashes makes "/a/T.kt" and "a/T.kt" name the same file.
        val like = draft.like?.trim()?.trimStart('/')
            ?: return Drill.refused("write_test needs `like`: an existing test file to sit beside.")
        // A `like` that is not an existing test gets the same refusal as a missing one.
        if (like !in checker.existing(listOf(like))) {
            return Drill.refused("write_test needs `like`: an existing test file to sit beside.")
        }
        // file must be non-null here, since `!!` throws otherwise.
        return checker.broken(draft, file!!, MadeWriteTest(checker, id, like, draft)::invoke)
    }
}
