/*
 * Finds, for each requested function name, the test files whose base name contains it and the test
 * lines that call it. findAll first narrows the index's files to tests with isTest, then builds a
 * call pattern per name and scans the tests' lines. It caches each test file's lines in one map
 * that all names share.
 */
package com.altatix.workspace

/** Finds the tests of functions among the indexed files. */
class TestFinder(private val index: WorkspaceIndex) {
    /** For each of [names], the test files named after it and the test lines that call it, at most [limit] each. */
    fun findAll(names: List<String>, limit: Int): Map<String, FoundTests> {
        val tests = index.files.filter(::isTest)
        // Each test file is read once, whatever the number of names.
        val lines = HashMap<String, List<String>>()
        return names.associateWith { name ->
            val named = tests.filter { it.substringAfterLast('/').substringBeforeLast('.').contains(name, ignoreCase = true) }
            // The lookbehind rejects a match that follows a word character or '$'. For the name
            // run, 'rerun(' and '$run(' do not match, but 'run (' does.
            val call = Regex("(?<![\\w$])${Regex.escape(name)}\\s*\\(")
            val mentioning = tests.asSequence().flatMap { file ->
                lines.getOrPut(file) { index.text(file)?.lines().orEmpty() }.asSequence()
                    .withIndex().filter { call.containsMatchIn(it.value) }.map { TestMention(file, it.index + 1) }
            }
            // mentioning is a lazy sequence, so take(limit) stops once limit calls are found, and
            // the files after that point are never read.
            FoundTests(named.take(limit), mentioning.take(limit).toList())
        }
    }

    companion object {
        /** Test files by name (`*Test.kt`, `*_test.go`, `test_*.py`, `*.test.js`, …) or by folder; the code map tells them so too. */
        internal fun isTest(path: String): Boolean =
            TEST_NAME.matches(path.substringAfterLast('/')) || path.split('/').dropLast(1).any { it in TEST_FOLDERS }

        private val TEST_NAME = Regex("""\w*(Test|Tests)\.(kt|java)|\w+_test\.(go|py)|test_\w*\.py|.+\.(test|spec)\.\w+""")
        private val TEST_FOLDERS = setOf("test", "tests", "__tests__")
    }
}

/** Test files whose file name names the function, and test lines that call it. */
data class FoundTests(val named: List<String>, val mentioning: List<TestMention>)

data class TestMention(val file: String, val line: Int)
