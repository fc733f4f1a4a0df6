package com.altatix.walkthrough.eval

import com.altatix.client.request.WalkEvalRequest
import com.altatix.workspace.WorkspaceIndex

/** SKELETON */
class Evaluator(private val index: WorkspaceIndex) {
    fun evaluate(request: WalkEvalRequest): Evaluation? = TODO()
}

class Evaluation(val supported: Boolean, val notes: List<String>, val outcome: EvalOutcome?)

class EvalOutcome(val kind: String, val value: String?, val line: Int?, val why: String?, val needs: String?)
