package com.altatix.quiz.incident

// An incident with a confirmed cause, anchored at the file and line that own it.

data class QuizIncident(
  val id: String,
  val title: String,
  /** What the user filed. */
  val report: String,
  /** The confirmed cause. The default explanation of the card. */
  val cause: String,
  /** The file:line that owns the bug: the grade. */
  val file: String,
  val line: Int,
  val createdAt: Long,
)
