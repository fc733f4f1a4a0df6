package com.altatix.quiz.agent.tool

import tools.jackson.databind.JsonNode

/**
 * Reads a tool argument as a trimmed [String], or null when it is absent, null, or blank.
 */
fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asString()?.trim()?.takeIf { it.isNotBlank() }

/**
 * Reads a tool argument as a whole [Int], or null when it is absent, null, or text that doesn't
 * parse as one.
 */
fun JsonNode.whole(name: String): Int? {
    val node = get(name)?.takeUnless { it.isNull } ?: return null
    // Numeric nodes are read directly; string values are trimmed first, so " 12 " gives 12 and
    // "abc" gives null.
    return if (node.isNumber) node.asInt() else node.asString().trim().toIntOrNull()
}
