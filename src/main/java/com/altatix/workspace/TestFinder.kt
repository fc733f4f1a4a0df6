package com.altatix.workspace

/** SKELETON */
class TestFinder(private val index: WorkspaceIndex) {
    fun findAll(names: List<String>, limit: Int): Map<String, FoundTests> = TODO()
}

/** Test files whose file name names the function, and test lines that call it. */
data class FoundTests(val named: List<String>, val mentioning: List<TestMention>)

data class TestMention(val file: String, val line: Int)
