package com.altatix.quiz

/** The shape a reader answers in. */
enum class AnswerForm { CHOICE, LINE, ORDER, CODE }
