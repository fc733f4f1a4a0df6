/*
 * Declares every question kind once in KINDS and derives each lookup table from that one list:
 * kinds by id, ids by track, all ids, ids answered with code, and drafted ids. Lookups go through
 * of, which builds a default kind for an unknown id, so trackOf and weight return a value for any
 * string.
 */
package com.altatix.quiz

/**
 * The question kinds, each self-describing: its track, its weight, and how it
 * is graded.
 */
object QuestionKinds {
    // code track
    const val WHO_CALLS = "who_calls"
    const val WHAT_CALLS = "what_calls"
    const val FIND_LINE = "find_line"
    const val ORDER_FLOW = "order_flow"
    const val WHERE_LIVES = "where_lives"

    // history track
    const val HISTORY_WHY = "history_why"
    const val HISTORY_LINE = "history_line"
    const val HISTORY_ORDER = "history_order"
    const val HISTORY_COCHANGE = "history_cochange"
    const val HISTORY_EXPERT = "history_expert"

    // practice track
    const val SPOT_BUG = "spot_bug"
    const val PREDICT = "predict"

    // tests track
    const val WHICH_TEST = "which_test"
    const val FILL_IN = "fill_in"
    const val WRITE_TEST = "write_test"

    const val INCIDENT = "incident"
    const val SKILL = "skill"

    /**
     * The order of this list sets the order of ALL, DRAFTED and the ids within each BY_TRACK
     * entry; FIND_LINE is the only inRange kind, so its key must be two integer strings, first
     * then last.
     */
    val KINDS = listOf(
        QuestionKind(WHO_CALLS, "code", 1.0, AnswerForm.CHOICE, drafted = false),
        QuestionKind(WHAT_CALLS, "code", 1.0, AnswerForm.CHOICE, drafted = false),
        QuestionKind(FIND_LINE, "code", 2.0, AnswerForm.LINE, inRange = true, drafted = false),
        QuestionKind(ORDER_FLOW, "code", 2.0, AnswerForm.ORDER, drafted = false),
        QuestionKind(WHERE_LIVES, "code", 1.0, AnswerForm.CHOICE, drafted = false),

        QuestionKind(HISTORY_WHY, "history", 2.0, AnswerForm.CHOICE),
        QuestionKind(HISTORY_LINE, "history", 2.0, AnswerForm.LINE),
        QuestionKind(HISTORY_ORDER, "history", 2.0, AnswerForm.ORDER),
        QuestionKind(HISTORY_COCHANGE, "history", 1.0, AnswerForm.CHOICE, drafted = false),
        QuestionKind(HISTORY_EXPERT, "history", 1.0, AnswerForm.CHOICE, drafted = false),

        QuestionKind(SPOT_BUG, "practice", 2.0, AnswerForm.LINE, snippet = true),
        QuestionKind(PREDICT, "practice", 2.0, AnswerForm.CHOICE),

        QuestionKind(WHICH_TEST, "tests", 2.0, AnswerForm.CHOICE),
        QuestionKind(FILL_IN, "tests", 3.0, AnswerForm.CODE),
        QuestionKind(WRITE_TEST, "tests", 3.0, AnswerForm.CODE),

        QuestionKind(INCIDENT, "incidents", 2.0, AnswerForm.LINE),
        QuestionKind(SKILL, "skills", 0.5, AnswerForm.CHOICE),
    )

    /**
     * If two kinds shared an id, associateBy would keep the later one here, while ALL would list
     * both.
     */
    private val byId = KINDS.associateBy { it.id }

    /**
     * Track keys keep first-appearance order: code, history, practice, tests, incidents, skills.
     */
    val BY_TRACK = KINDS.groupBy({ it.track }, { it.id })

    val ALL = KINDS.map { it.id }

    /** Kinds answered with written code, and the kinds that are drafted. */
    val WRITTEN = KINDS.filter { it.form == AnswerForm.CODE }.map { it.id }.toSet()
    /**
     * Unlike the WRITTEN set, this stays a list in KINDS order.
     */
    val DRAFTED = KINDS.filter { it.drafted }.map { it.id }

    /**
     * An unknown id such as "x" yields a CHOICE kind on track "code" with weight 1.0 that is not
     * drafted, and it is not stored in byId.
     */
    fun of(id: String): QuestionKind = byId[id] ?: QuestionKind(id, "code", 1.0, AnswerForm.CHOICE, drafted = false)

    fun trackOf(kind: String): String = of(kind).track

    /**
     * For example, weight("skill") is 0.5, and an unknown id gives 1.0.
     */
    fun weight(kind: String): Double = of(kind).weight
}
