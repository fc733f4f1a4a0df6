package com.altatix.quiz.tests

/**
 * Works out where a "write your own test" drill should save its starter
 * file: next to the code being tested, in the same language, with a name
 * that says it is a quiz practice.
 */
internal object TestFileNames {

    /**
     * path is relative in the same way as like and sits in its directory; starter is the whole
     * file text.
     */
    class Planned(val path: String, val starter: String)

    /**
     * [like]: repo-relative path of the file being tested (its style sets
     * the new file's type and naming). [likeText]: its text (its header is
     * copied to the top of the starter). [function]: which function to test.
     * [n]: number put into the new file's name.
     */
    fun plan(like: String, likeText: String, function: String, n: Int): Planned? {
        /**
         * No slash in like gives an empty dir, so at() returns the bare name without a leading
         * slash.
         */
        val dir = like.substringBeforeLast('/', "")
        val at: (String) -> String = { if (dir.isEmpty()) it else "$dir/$it" }
        /**
         * Drops every non-alphanumeric and upper-cases the first letter, e.g. "parse_date" becomes
         * "Parsedate"; nothing left gives "Code".
         */
        val pascal = function.replace(Regex("[^A-Za-z0-9]"), "")
            .replaceFirstChar { it.uppercase() }.ifEmpty { "Code" }
        /**
         * e.g. "parseDate2" becomes "parse_date2"; leading and trailing underscores are trimmed,
         * and an empty result gives "code".
         */
        val snake = function
            .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
            .replace(Regex("[^A-Za-z0-9]+"), "_")
            .lowercase()
            .trim('_').ifEmpty { "code" }
        val head = header(likeText)
        val name = like.substringAfterLast('/')
        return when {
            // Kotlin: next to the code, same package.
            name.endsWith(".kt") -> Planned(
                at("QuizPractice$pascal${n}Test.kt"),
                "$head\nclass QuizPractice${pascal}${n}Test {\n  @Test\n" +
                    "  fun `${function.replace(Regex("[.;\\[\\]/<>:\\\\`]"), " ")} does what it should`() {\n" +
                    "    // Call $function and check what it gives back.\n  }\n}\n"
            )
            // Java: next to the code, same package.
            name.endsWith(".java") -> Planned(
                at("QuizPractice${pascal}${n}Test.java"),
                "$head\npublic class QuizPractice${pascal}${n}Test {\n  @Test\n" +
                    "  void ${function.replace(Regex("[^A-Za-z0-9_$]"), "_")}DoesWhatItShould() {\n" +
                    "    // Call $function and check what it gives back.\n  }\n}\n"
            )
            // JavaScript / TypeScript: a .test file beside the code.
            name.contains(Regex("\\.(test|spec)\\.(ts|tsx|js|jsx|mjs|cjs|mts|cts)\$")) -> {
                // The branch condition already matched this ending, so find cannot be null here;
                // suffix keeps it whole, e.g. ".spec.ts".
                val suffix = Regex("\\.(test|spec)\\.[a-z]+\$").find(name)!!.value
                Planned(
                    at("quiz-practice-$snake-$n$suffix"),
                    "$head\ndescribe('$function', () => {\n  it('does what it should', () => {\n" +
                        "    // Call $function and check what it gives back.\n  })\n})\n"
                )
            }
            // Python: a test_ file beside the code.
            name.endsWith(".py") -> Planned(
                at("test_quiz_practice_${snake}_$n.py"),
                "$head\n\ndef test_${snake}_does_what_it_should():\n" +
                    "    # Call $function and check what it gives back.\n    pass\n"
            )
            // Go: next to the code, Go's own naming rule.
            name.endsWith("_test.go") -> Planned(
                at("quiz_practice_${snake}_${n}_test.go"),
                "$head\nfunc TestQuizPractice$pascal$n(t *testing.T) {\n" +
                    "\t// Call $function and check what it gives back.\n}\n"
            )
            else -> null // a language we don't make starter tests for
        }
    }

    /** The leading lines of [text]: package, imports, requires, comments and blank lines. */
    private fun header(text: String): String {
        // A Python docstring that spans lines is kept up to its closing quotes.
        var docstring = false
        return text.lines().takeWhile { line ->
            val t = line.trim()
            // Quoted lines and a lone ")" keep a multi-line Go import block; the first other line ends
            // the header.
            val kept = docstring || t.isEmpty() || t.startsWith("package ") || t.startsWith("import ") || t.startsWith("from ") ||
                t.startsWith("//") || t.startsWith("#") || t.startsWith("/*") || t.startsWith("*") ||
                (t.startsWith("const ") && t.contains("require(")) || t.startsWith("use ") ||
                t.startsWith("using ") || t == ")" || t.startsWith("\"") || t.startsWith("@file:")
            if ((docstring || t.startsWith("\"\"\"")) && t.split("\"\"\"").size % 2 == 0) docstring = !docstring
            kept
        }.joinToString("\n").trimEnd()
    }
}
