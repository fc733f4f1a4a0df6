package com.altatix.quiz

/** Scoring dispatched to the question's kind. */
object Grader {
    /**
     * [Question.key] means whatever the question's kind makes of it; Grader adds no rules.
     */
    fun correct(question: Question, answer: Answer): Boolean =
        QuestionKinds.of(question.kind).correct(question.key, answer)
}
