package com.altatix.quiz

/** One question kind: its track, weight, and how it is graded. */
data class QuestionKind(
    val id: String,
    val track: String,
    val weight: Double,
    val form: AnswerForm,
    /** [form] is LINE and the key is a first..last range rather than a list of lines. */
    val inRange: Boolean = false,
    /** [form] is LINE and the lines come from a code snippet. */
    val snippet: Boolean = false,
    /** Whether a prompt is drafted for this kind. */
    val drafted: Boolean = true,
) {
    /** Did [answer] satisfy [key] under how this kind is graded. */
    fun correct(key: List<String>, answer: Answer): Boolean = when (form) {
        // With inRange the first two key entries bound an inclusive range, so key ["10","14"]
        // accepts lines 10 through 14. A short or non-numeric key throws. Otherwise the line's
        // text must equal one key entry.
        AnswerForm.LINE -> {
            val line = answer.line
            line != null && if (inRange) key.map { it.toInt() }.let { line in it[0]..it[1] } else line.toString() in key
        }
        // Lists compare element by element, so the same items in another order fail.
        AnswerForm.ORDER -> answer.order == key
        AnswerForm.CODE -> false  // never checked here
        AnswerForm.CHOICE -> answer.choice?.let { it in key } == true
    }

    /** What the given answer shows, as a list of strings. */
    fun given(answer: Answer): List<String> = when (form) {
        AnswerForm.LINE -> listOfNotNull(answer.line?.toString())
        AnswerForm.ORDER -> answer.order
        AnswerForm.CODE -> listOfNotNull(answer.code)
        AnswerForm.CHOICE -> listOfNotNull(answer.choice)
    }
}
