package com.altatix.quiz.practice

// One small break: line `line` originally read `before` and now reads `after`.
data class Mutation(
    val id: String,
    val file: String,
    val line: Int,
    val before: String,
    val after: String,
    val operator: String,
    val description: String,
)
