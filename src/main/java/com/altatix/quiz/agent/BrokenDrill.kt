package com.altatix.quiz.agent

import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.practice.Mutations
import com.altatix.quiz.tests.Drill

/** Checks the mutation a draft names against a [Breakable] of [file] and hands the rebuilt mutation to [make]. */
internal class BrokenDrill(
    private val draft: QuizDraft,
    private val file: String,
    private val make: suspend (Breakable, Mutation) -> Drill,
) {
    /** Build the drill for [b], or refuse when the draft's mutation id does not fit it. */
    suspend operator fun invoke(b: Breakable): Drill {
        // A missing mutation is refused. A blank one trims to empty, finds no line number below
        // and is refused there.
        val mutationId = draft.mutation?.trim()
            ?: return Drill.refused("${draft.kind} needs `mutation`: an id list_mutations gave for ${b.name}.")

        // The first "m<digits>-" in the id gives the line, e.g. "m42-x" gives 42.
        val line = Regex("m(\\d+)-").find(mutationId)?.groupValues?.get(1)?.toIntOrNull()
        // Keeping the line inside the range keeps the index below valid: startLine 40 and line 42
        // gives index 2.
        if (line == null || line !in b.startLine..b.endLine) {
            return Drill.refused("Mutation $mutationId is not a line of ${b.name} (lines ${b.startLine}-${b.endLine}).")
        }

        // Rebuild its mutation from the file as it is now.
        val mutation = Mutations.remake(file, mutationId, b.text.lines()[line - b.startLine])
            ?: return Drill.refused("Mutation $mutationId is not one list_mutations gives for ${b.name} as it is now.")

        return make(b, mutation)
    }
}
