package com.altatix.quiz.agent

/** A batch of [QuizDraft]s. */
data class QuizDrafts(val questions: List<QuizDraft> = emptyList())
