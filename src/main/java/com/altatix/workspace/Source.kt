/*
 * Reads declarations from one source file without a parser. blank hides comments and string
 * contents while keeping every offset, each language's patterns find function and type headers in
 * that text, and the scanners below find where each declaration ends. declarations merges the
 * finds and gives each function that has no owner yet the innermost type whose extent holds it.
 */
package com.altatix.workspace

/** A declaration found in a file, by offsets: its name at [at], its whole text up to [end]; [owner] null until found. */
internal class Declared(
    val name: String,
    val callable: Boolean,
    val params: String,
    val at: Int,
    val end: Int,
    val owner: String?,
)

/** One source file read with regular expressions: its declarations, their extents, and its calls. */
internal class Source(private val text: String, private val language: String) {
    /** The text with comments and string contents blanked to spaces, so offsets and lines still match. */
    val code: String = blank(text, language == "python")

    /**
     * Offsets where lines begin: a\nbc gives 0 and 2.
     */
    private val starts: IntArray =
        (listOf(0) + code.indices.filter { code[it] == '\n' }.map { it + 1 }).toIntArray()

    /** The 1-based line of [offset]. */
    fun line(offset: Int): Int {
        val found = starts.binarySearch(offset)
        return if (found >= 0) found + 1 else -found - 1
    }

    /** Functions and classes, each function with its enclosing class as owner. */
    fun declarations(): List<Declared> {
        // Any language not named is read as JavaScript or TypeScript. Where two patterns find the
        // same name offset, distinctBy keeps the one listed first.
        val found = when (language) {
            "kotlin" -> functions(KT_FUN) { _, close -> braceEnd(close + 1) } + types(KT_CLASS)
            "java" -> functions(JAVA_METHOD) { m, close ->
                // `return x(…)` and `new X(…)` are statements, not declarations.
                if (m.groups["type"]!!.value.split(SPACES).any { it in KEYWORDS }) null
                else JAVA_BODY.matchAt(code, close + 1)?.let { braceEnd(close + 1) }
            } + types(JAVA_CLASS)
            "python" -> functions(PY_DEF) { m, close -> indentEnd(m.groups["indent"]!!.value.length, close + 1) } +
                PY_CLASS.findAll(code).map { type(it, indentEnd(it.groups["indent"]!!.value.length, it.range.last + 1)) }
            "go" -> functions(GO_FUNC) { _, close -> braceEnd(close + 1) } + types(GO_TYPE)
            else -> functions(JS_FUNCTION) { _, close -> braceEnd(close + 1) } +
                functions(JS_CONST) { m, close -> arrowEnd(close + 1, m.groups["function"] != null) } +
                functions(JS_METHOD) { _, close -> JS_BODY.matchAt(code, close + 1)?.let { brace(it.range.last) } } +
                types(JS_CLASS)
        }.distinctBy { it.at }.sortedBy { it.at }.toList()
        val types = found.filter { !it.callable }
        return found.map { d ->
            if (d.owner != null || !d.callable) return@map d
            // Of the types whose extent holds the name, the one that starts last is the innermost.
            // With none, the owner is empty. Go's owners, taken from receivers, are already set.
            val owner = types.filter { it.at < d.at && d.at <= it.end }.maxByOrNull { it.at }?.name ?: ""
            Declared(d.name, true, d.params, d.at, d.end, owner)
        }
    }

    /**
     * Functions found by [pattern]: its `name` group, its match ending at the `(` of the parameters.
     * [body] gives the end from the closing `)`, or null when it is not a function after all.
     */
    private fun functions(pattern: Regex, body: (MatchResult, Int) -> Int?): Sequence<Declared> =
        pattern.findAll(code).mapNotNull { m ->
            val name = m.groups["name"]!!
            // Each pattern's match ends at the opening parenthesis, so close starts from there;
            // with no matching closing parenthesis the find is dropped.
            val close = close(m.range.last)
            if (name.value in KEYWORDS || close < 0) return@mapNotNull null
            val end = body(m, close) ?: return@mapNotNull null
            // Taken from text rather than code, so string defaults keep their contents; (a: Int,\n
            // b: String) becomes "a: Int, b: String".
            val params = text.substring(m.range.last + 1, close).trim().replace(SPACES, " ")
            // In Go the owner comes from the receiver and is empty for a plain func; elsewhere
            // null leaves it to declarations.
            val owner = if (language == "go") m.groups["owner"]?.value ?: "" else null
            Declared(name.value, true, params, name.range.first, end, owner)
        }

    /** Classes found by [pattern], each ending where its header and block do. */
    private fun types(pattern: Regex): Sequence<Declared> = pattern.findAll(code).map { type(it, braceEnd(it.range.last + 1)) }

    private fun type(m: MatchResult, end: Int) = m.groups["name"]!!.let { Declared(it.value, false, "", it.range.first, end, null) }

    /** The `)` matching the `(` at [open], or -1. */
    private fun close(open: Int): Int {
        var depth = 0
        for (i in open until code.length) {
            if (code[i] == '(') depth++
            if (code[i] == ')' && --depth == 0) return i
        }
        return -1
    }

    /** The `}` matching the `{` at [open], or the end of the text. */
    private fun brace(open: Int): Int {
        var depth = 0
        for (i in open until code.length) {
            if (code[i] == '{') depth++
            if (code[i] == '}' && --depth == 0) return i
        }
        return code.length - 1
    }

    /** Where a declaration whose header goes on at [from] ends: its block's brace, a `;`, its `=` expression, or its line. */
    private fun braceEnd(from: Int): Int {
        // After a header's closing parenthesis, depth counts brackets opened since. A ) or ] at
        // depth 0 belongs to an enclosing bracket, and a } at depth 0 to an enclosing block, so
        // both end the declaration just before them.
        var depth = 0
        var i = from
        while (i < code.length) {
            val c = code[i]
            when {
                c == '(' || c == '[' -> depth++
                c == ')' || c == ']' -> if (depth == 0) return i - 1 else depth--
                c == '{' -> if (depth == 0) return brace(i) else i = brace(i)
                c == '}' -> return i - 1
                depth > 0 -> {}
                c == ';' -> return i
                // In fun f(): Int = a +\n  b the = leads to expressionEnd, and the + before the
                // newline carries the expression on to b.
                c == '=' && assigns(i) -> return expressionEnd(i + 1)
                c == '\n' && !continues(i) -> return i - 1
            }
            i++
        }
        return code.length - 1
    }

    /** Whether the `=` at [at] stands alone (not `==`, `!=`, `<=`, `>=` or `=>`). */
    private fun assigns(at: Int): Boolean =
        code.getOrElse(at + 1) { ' ' } !in EQUALS && code.getOrElse(at - 1) { ' ' } !in EQUALS

    /** The end of an expression from [from]: its brackets closed and a line ending that does not go on. */
    private fun expressionEnd(from: Int): Int {
        var depth = 0
        // seen stays false until the first non-space character, so a newline straight after the =
        // does not end the expression.
        var seen = false
        for (i in from until code.length) {
            val c = code[i]
            when {
                c in "([{" -> depth++
                c in ")]}" -> if (depth == 0) return i - 1 else depth--
                depth > 0 -> {}
                c == ';' -> return i
                c == '\n' && seen && !continues(i) -> return i - 1
            }
            if (!c.isWhitespace()) seen = true
        }
        return code.length - 1
    }

    /** The end of a JS `const x = (…)` from after its `)`: an arrow's block or expression, or a `function`'s block. */
    private fun arrowEnd(from: Int, function: Boolean): Int? {
        if (function) return braceEnd(from)
        // Without => the parenthesis was only a value, as in const x = (a + b), and the find is
        // dropped.
        val arrow = JS_ARROW.matchAt(code, from) ?: return null
        val body = arrow.range.last + 1
        return if (code.getOrNull(body) == '{') brace(body) else expressionEnd(body)
    }

    /** Whether the line ending at the newline [at] goes on into the next one. */
    private fun continues(at: Int): Boolean {
        // The line goes on when its last non-space character is an operator, comma, colon or
        // opening parenthesis, or when the next line opens with one of .?:{=|& or a GOES_ON word;
        // foo(a, goes on, and so does a line before .map {.
        var before = at - 1
        while (before >= 0 && code[before].isWhitespace()) before--
        var after = at + 1
        while (after < code.length && code[after].isWhitespace()) after++
        return before >= 0 && code[before] in ",=(.|&+-*/:" ||
            after < code.length && (code[after] in ".?:{=|&" || GOES_ON.matchesAt(code, after))
    }

    /** The last line indented deeper than [indent] after the header that goes on at [from] (Python). */
    private fun indentEnd(indent: Int, from: Int): Int {
        // The header ends at the first colon outside brackets; after it, the body lines are
        // examined.
        var depth = 0
        var i = from
        while (i < code.length && !(depth == 0 && code[i] == ':')) {
            if (code[i] in "([{") depth++
            if (code[i] in ")]}") depth--
            i++
        }
        var end = i
        var next = code.indexOf('\n', i).let { if (it < 0) code.length else it + 1 }
        // Each non-blank line indented deeper than indent moves end to its last character, and the
        // first non-blank line at indent or less stops the scan. Blank lines neither stop nor
        // extend it. With no deeper line, end stays at the header's colon.
        while (next < code.length) {
            val stop = code.indexOf('\n', next).let { if (it < 0) code.length else it }
            val line = code.substring(next, stop)
            if (line.isNotBlank()) {
                if (line.length - line.trimStart().length <= indent) break
                end = stop - 1
            }
            next = stop + 1
        }
        return end
    }

    companion object {
        private val SPACES = Regex("""\s+""")
        private const val EQUALS = "=!<>"
        private val GOES_ON = Regex("""(where|throws|extends|implements)\b""")

        /** Words that look like a call or a declaration's name but are neither. */
        val KEYWORDS = setOf(
            "if", "for", "while", "switch", "catch", "when", "return", "new", "throw", "else", "do", "try",
            "super", "this", "function", "fun", "def", "func", "synchronized", "typeof", "await", "yield",
            "assert", "case", "in", "is", "not", "and", "or", "elif", "with", "lambda", "import", "package",
        )

        /** An identifier followed by `(`. */
        val CALL = Regex("""\b([A-Za-z_]\w*)\s*\(""")

        /**
         * Allows type parameters and a receiver, so fun <T> List<T>.sum( gives sum.
         */
        private val KT_FUN = Regex("""\bfun\s+(?:<[^>]*>\s*)?(?:[\w.?<>, ]+?\.)?(?<name>\w+)\s*\(""")
        private val KT_CLASS = Regex("""\b(?:class|interface|object)\s+(?<name>\w+)""")
        /**
         * Needs at least one word before the name, so a bare call at line start does not match.
         * The type group is checked against KEYWORDS, which drops return foo( and new Foo(.
         */
        private val JAVA_METHOD = Regex(
            """^[ \t]*(?:@\w+(?:\([^)\n]*\))?\s+)*(?<type>(?:[\w$<>\[\],.?]+[ \t]+)+)(?<name>\w+)\s*\(""",
            RegexOption.MULTILINE,
        )
        private val JAVA_BODY = Regex("""\s*(?:throws\s[^{;]+)?[{;]""")
        private val JAVA_CLASS = Regex("""\b(?:class|interface|enum|record)\s+(?<name>\w+)""")
        private val PY_DEF = Regex("""^(?<indent>[ \t]*)(?:async\s+)?def\s+(?<name>\w+)\s*\(""", RegexOption.MULTILINE)
        private val PY_CLASS = Regex("""^(?<indent>[ \t]*)class\s+(?<name>\w+)""", RegexOption.MULTILINE)
        /**
         * A receiver such as (s *Server) or (s *List[T]) gives the owner Server or List.
         */
        private val GO_FUNC = Regex(
            """^func\s+(?:\(\s*(?:\w+\s+)?\*?\s*(?<owner>\w+)(?:\[[^\]]*])?\s*\)\s*)?(?<name>\w+)\s*(?:\[[^\]]*])?\s*\(""",
            RegexOption.MULTILINE,
        )
        private val GO_TYPE = Regex("""^type\s+(?<name>\w+)(?:\[[^\]]*])?\s+(?:struct|interface)\b""", RegexOption.MULTILINE)
        private val JS_FUNCTION = Regex("""\bfunction\s*\*?\s*(?<name>\w+)\s*(?:<[^>]*>)?\s*\(""")
        /**
         * Matches const f = async ( and const f = function name(; the function group tells
         * arrowEnd which body to look for.
         */
        private val JS_CONST = Regex(
            """\b(?:const|let|var)\s+(?<name>\w+)\s*(?::[^=\n]+)?=\s*(?:async\s+)?(?<function>function\b\s*\*?\s*\w*\s*)?(?:<[^>]*>\s*)?\(""",
        )
        private val JS_ARROW = Regex("""\s*(?::[^=;{]+)?=>\s*""")
        /**
         * A method header at line start after any modifiers. Only those followed by JS_BODY's {
         * are kept, so a call statement such as init(x); is dropped.
         */
        private val JS_METHOD = Regex(
            """^[ \t]*(?:(?:public|private|protected|static|async|get|set|readonly|override|abstract)[ \t]+)*\*?(?<name>\w+)[ \t]*(?:<[^>\n]*>)?\(""",
            RegexOption.MULTILINE,
        )
        private val JS_BODY = Regex("""\s*(?::[^{;=]+)?\{""")
        private val JS_CLASS = Regex("""\b(?:class|interface)\s+(?<name>\w+)""")

        /** [text] with comments and the contents of strings made spaces; newlines stay. */
        fun blank(text: String, python: Boolean): String {
            // Walks the text and, at each string or comment start, clears through its end and
            // jumps past it, so a // inside a string is never seen: x = "a//b" becomes x = "    ".
            val out = text.toCharArray()
            fun clear(from: Int, to: Int) {
                for (k in from until minOf(to, out.size)) if (out[k] != '\n') out[k] = ' '
            }
            fun endOf(found: Int, length: Int) = if (found < 0) text.length else found + length
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    if (python) c == '#' else text.startsWith("//", i) -> endOf(text.indexOf('\n', i), 0).let { clear(i, it); i = it }
                    !python && text.startsWith("/*", i) -> endOf(text.indexOf("*/", i + 2), 2).let { clear(i, it); i = it }
                    // The triple quotes stay, and only what lies between them is cleared.
                    text.startsWith("\"\"\"", i) || python && text.startsWith("'''", i) -> {
                        val end = endOf(text.indexOf(text.substring(i, i + 3), i + 3), 3)
                        clear(i + 3, end - 3)
                        i = end
                    }
                    c == '"' || c == '\'' || c == '`' -> {
                        var k = i + 1
                        // Backtick strings may run over lines, while other quotes stop at a
                        // newline. A backslash skips the next character, so an escaped quote does
                        // not end the string.
                        while (k < text.length && text[k] != c && (c == '`' || text[k] != '\n')) {
                            if (text[k] == '\\') k++
                            k++
                        }
                        clear(i + 1, k)
                        i = k + 1
                    }
                    else -> i++
                }
            }
            return String(out)
        }
    }
}
