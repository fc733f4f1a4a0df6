package com.altatix.quiz.incident

fun interface IncidentSource {
  /** The confirmed incidents for [root]. */
  suspend fun confirmed(root: String): List<QuizIncident>

  /**
   * Makes fromCases build no case questions.
   */
  companion object {
    /** A source with no incidents. */
    val NONE = IncidentSource { emptyList() }
  }
}
