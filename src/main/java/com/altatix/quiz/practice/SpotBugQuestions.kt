/*
 * Builds click-the-line bug questions from a workspace's callables. candidates reads each file's
 * outline and keeps callables of 3 to 60 lines, shortest first. It loads their text, drops any
 * with no mutation site and keeps at most perFile per file. facts then draws one mutation per
 * candidate from the shared Random, so a seeded Random repeats the same picks. question turns each
 * pair into a Question whose key is the mutated line.
 */
package com.altatix.quiz.practice

import com.altatix.codemap.MapFile
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.quiz.Snippet
import com.altatix.workspace.WorkspaceManager
import kotlin.random.Random

/**
 * Shows a callable's body with one seeded defect and asks the user to click the
 * defective line.
 */
class SpotBugQuestions(
    private val workspace: WorkspaceManager,
    private val random: Random,
) {
    /**
     * Span counts both ends, so startLine 10 and endLine 12 gives 3 and passes MIN_LINES; sorting
     * before take means the shortest qualifying callables win.
     */
    suspend fun candidates(files: List<MapFile>, perFile: Int = 3): List<Breakable> =
        files.flatMap { file ->
            workspace.outline(file.path)
                .filter { it.callable && (it.endLine - it.startLine + 1) in MIN_LINES..MAX_LINES }
                .sortedBy { it.endLine - it.startLine }
                .mapNotNull { symbol ->
                    val code = workspace.lines(file.path, symbol.startLine, symbol.endLine)
                        ?: return@mapNotNull null
                    val mutations = Mutations.of(file.path, symbol.startLine, code.text.lines())
                    // Keeping only non-empty mutation lists matters because facts calls random()
                    // on them, which throws on an empty list.
                    if (mutations.isEmpty()) return@mapNotNull null
                    Breakable(
                        file = file,
                        name = symbol.name,
                        startLine = symbol.startLine,
                        endLine = symbol.endLine,
                        text = code.text,
                        language = code.language,
                        mutations = mutations,
                    )
                }
                .take(perFile)
        }

    /** One question per candidate, mutating a randomly chosen site. */
    fun facts(candidates: List<Breakable>): List<Question> =
        candidates.mapIndexed { i, candidate ->
            question("b${i + 1}", candidate, candidate.mutations.random(random))
        }

    companion object {
        /**
         * Both bounds are inclusive because they are used as the range MIN_LINES..MAX_LINES.
         */
        const val MIN_LINES = 3
        const val MAX_LINES = 60

        /**
         * Builds the question for one (candidate, mutation).
         *
         * @param prompt override for the generic prompt.
         * @param explanation override for the generic explanation.
         */
        fun question(
            id: String,
            c: Breakable,
            mutation: Mutation,
            prompt: String? = null,
            explanation: String? = null,
        ): Question {
            // Only the prompt uses this; a path with no slash is kept whole.
            val fileName = c.file.path.substringAfterLast('/')
            // evidence marks just the changed line while about spans the whole callable; factKey
            // joins path, name, line and operator, so the same mutation always yields the same
            // key.
            return Question(
                id = id,
                kind = "spot_bug",
                subject = c.file.path,
                chapter = "inside",
                prompt = prompt ?: "One line of ${c.name} in $fileName was changed so it no longer does what it should. Click it.",
                options = emptyList(),
                key = listOf(mutation.line.toString()),
                evidence = Evidence(c.file.path, mutation.line, mutation.line),
                explanation = explanation
                    ?: "Line ${mutation.line}: ${mutation.description}. The real line is shown below.",
                factKey = "bug|${c.file.path}|${c.name}|${mutation.line}|${mutation.operator}",
                form = "spot_bug",
                about = Evidence(c.file.path, c.startLine, c.endLine),
                extra = QuestionExtra(
                    snippet = Snippet(
                        file = c.file.path,
                        language = c.language,
                        startLine = c.startLine,
                        text = c.broken(mutation),
                    ),
                ),
            )
        }
    }
}
