/*
 * Turns a drafted prediction question into a Drill, or into a refusal with a message. It cleans
 * the drafted wrong answers, runs the function through the evaluator with the drafted inputs, and
 * builds the options around the evaluator's result. Each failed check returns early, so a question
 * is built only from a run that returned or threw.
 */
package com.altatix.quiz.agent

import com.altatix.client.response.NamedValue
import com.altatix.client.response.block.QuizOption
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.quiz.agent.tool.EvaluateTool
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.tests.Drill

/**
 * A prediction drill, or a refusal. The drafter writes the inputs and its wrong
 * answers and explains the call. The evaluator gives the right result. The saved
 * question shows the function and the call.
 */
internal suspend fun DraftChecker.predictDrill(
    draft: QuizDraft,
    file: String,
    id: String,
    b: Breakable,
): Drill {
    val inputs = draft.inputs.map { NamedValue(it.key, it.value) }
    // Wrong answers are trimmed, blanks are dropped and duplicates are removed, so "1" and " 1"
    // count as one answer.
    val wrong = draft.wrong.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (wrong.size < 2) return Drill.refused("predict needs `wrong`: at least two wrong results.")

    val outcome = EvaluateTool.outcome(workspace, file, b.name, inputs)
    if (outcome == null) return Drill.refused("The evaluator cannot run ${b.name}.")
    if (outcome.kind != "returned" && outcome.kind != "threw") {
        return Drill.refused(
            "The evaluator stopped on ${b.name} with these inputs (${outcome.why ?: "it could not go on"}): pick inputs it runs to the end.",
        )
    }
    // A throw is phrased as "throws X", and a null return value is phrased as "nothing".
    val right =
        (if (outcome.kind == "threw") "throws ${outcome.value}" else outcome.value ?: "nothing")
            .trim()
    // Drops any wrong answer that matches either the phrased answer or the raw value, so both
    // "throws E" and "E" go. At most three are kept, which gives three or four options.
    val others = wrong.filter { norm(it) != norm(right) && norm(it) != norm(outcome.value ?: "") }.take(3)
    if (others.size < 2) {
        return Drill.refused("predict's wrong values include the right one ($right): give values it does not return.")
    }
    // indexOf(right) finds the key because every kept answer differs from right after norm, and so
    // also as a plain string.
    val all = (others + right).shuffled(random)
    // Option ids run o1, o2 and so on, in the shuffled order.
    val options = all.mapIndexed { i, v -> QuizOption("o${i + 1}", v) }
    // For example, this gives "f(x = 2, y = 3)".
    val call = "${b.name}(${inputs.joinToString { "${it.name} = ${it.value}" }})"
    return Drill(
        Question(
            id = id,
            kind = "predict",
            subject = file,
            chapter = "inside",
            prompt = draft.prompt.trim(),
            options = options,
            key = listOf(options[all.indexOf(right)].id),
            evidence = Evidence(file = file, startLine = b.startLine, endLine = b.endLine),
            explanation = "${draft.explanation.trim()} The evaluator ran it: $call ${outcome.kind} ${outcome.value}.",
            factKey = "predict|$file|${b.name}|${inputs.joinToString(",") { "${it.name}=${it.value}" }}",
            form = "predict",
            about = Evidence(file = file, startLine = b.startLine, endLine = b.endLine),
            extra =
                QuestionExtra(
                    lead =
                        "```${b.language ?: ""}\n${b.text}\n```\n\nWith `$call`",
                ),
        ),
    )
}
