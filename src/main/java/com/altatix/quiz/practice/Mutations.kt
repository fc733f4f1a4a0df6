/*
 * Produces single-edit variants of code lines. Each operator pairs a regex with a replacement, and
 * only its first match that sits before a trailing " //" comment and outside a quoted string is
 * rewritten. `of` scans a block of lines and tags each variant with an id made of the line number,
 * the operator id and the operator's index in OPERATORS. `remake` parses that id and reapplies the
 * same operator to whatever text the line holds now. Because ids store list positions, reordering
 * OPERATORS makes old ids point at different operators.
 */
package com.altatix.quiz.practice

/**
 * Finds small changes to the lines of a task's code, and remakes one of them later from its id.
 */
object Mutations {
    /**
     * The id names a kind shared by several entries, so it does not identify one operator.
     * describe receives the line before and after the edit.
     */
    private class Operator(
        val id: String,
        val pattern: Regex,
        val replace: (MatchResult) -> String,
        val describe: (String, String) -> String,
    )

    /**
     * The whitespace lookarounds keep single-character patterns off longer tokens: in "a >= b" the
     * lone `>` pattern fails because `=` follows. It also fails in "x->y" because no space
     * surrounds the `>`.
     */
    private val OPERATORS = listOf(
        Operator("boundary", Regex(">="), { ">" }) { _, _ ->
            "`>=` became `>`: the boundary itself no longer counts"
        },
        Operator("boundary", Regex("<="), { "<" }) { _, _ ->
            "`<=` became `<`: the boundary itself no longer counts"
        },
        Operator("boundary", Regex("(?<=\\s)>(?=\\s)"), { ">=" }) { _, _ ->
            "`>` became `>=`: the boundary now counts too"
        },
        Operator("boundary", Regex("(?<=\\s)<(?=\\s)"), { "<=" }) { _, _ ->
            "`<` became `<=`: the boundary now counts too"
        },
        Operator("equality", Regex("(?<=\\s)===(?=\\s)"), { "!==" }) { _, _ ->
            "`===` became `!==`"
        },
        Operator("equality", Regex("(?<=\\s)!==(?=\\s)"), { "===" }) { _, _ ->
            "`!==` became `===`"
        },
        Operator("equality", Regex("(?<=\\s)==(?=\\s)"), { "!=" }) { _, _ ->
            "`==` became `!=`"
        },
        Operator("equality", Regex("(?<=\\s)!=(?=\\s)"), { "==" }) { _, _ ->
            "`!=` became `==`"
        },
        Operator("logic", Regex("(?<=\\s)&&(?=\\s)"), { "||" }) { _, _ ->
            "`&&` became `||`: one condition is now enough"
        },
        Operator("logic", Regex("(?<=\\s)\\|\\|(?=\\s)"), { "&&" }) { _, _ ->
            "`||` became `&&`: both conditions are now needed"
        },
        Operator("logic", Regex("(?<=\\s)and(?=\\s)"), { "or" }) { _, _ -> "`and` became `or`" },
        Operator("logic", Regex("(?<=\\s)or(?=\\s)"), { "and" }) { _, _ -> "`or` became `and`" },
        Operator("boolean", Regex("\\btrue\\b"), { "false" }) { _, _ -> "`true` became `false`" },
        Operator("boolean", Regex("\\bfalse\\b"), { "true" }) { _, _ -> "`false` became `true`" },
        Operator("boolean", Regex("\\bTrue\\b"), { "False" }) { _, _ -> "`True` became `False`" },
        Operator("boolean", Regex("\\bFalse\\b"), { "True" }) { _, _ -> "`False` became `True`" },
        Operator("negation", Regex("(?<![!\\w)\\]])!(?=[A-Za-z_(])"), { "" }) { _, _ ->
            "the `!` was dropped: the condition is now the opposite"
        },
        Operator("negation", Regex("(?<=\\bif\\s|\\bwhile\\s|\\breturn\\s|\\band\\s|\\bor\\s)not\\s"), { "" }) { _, _ ->
            "the `not` was dropped: the condition is now the opposite"
        },
        Operator("off-by-one", Regex("(?<=\\s)\\+ 1\\b"), { "- 1" }) { _, _ ->
            "`+ 1` became `- 1`"
        },
        Operator("off-by-one", Regex("(?<=\\s)- 1\\b"), { "+ 1" }) { _, _ ->
            "`- 1` became `+ 1`"
        },
    ) + swap("emptiness", ".isEmpty()", ".isNotEmpty()") +
        swap("min-max", "minOf(", "maxOf(") +
        swap("min-max", "Math.min(", "Math.max(") +
        swap("min-max", "coerceAtLeast(", "coerceAtMost(")

    /**
     * Yields both directions of the swap. The strings are escaped, so "." and "(" match literally.
     */
    private fun swap(id: String, a: String, b: String): List<Operator> = listOf(
        Operator(id, Regex(Regex.escape(a)), { b }) { from, to ->
            "`${from.trim()}` became `${to.trim()}`"
        },
        Operator(id, Regex(Regex.escape(b)), { a }) { from, to ->
            "`${from.trim()}` became `${to.trim()}`"
        },
    )

    fun of(file: String, startLine: Int, lines: List<String>): List<Mutation> =
        lines.withIndex().drop(1).flatMap { (i, text) ->
            val line = startLine + i
            if (comment(text)) {
                emptyList()
            } else {
                OPERATORS.mapNotNull { op ->
                    apply(op, text)?.let {
                        // Operator is not a data class, so indexOf finds this exact instance and
                        // returns its position.
                        Mutation("m$line-${op.id}-${OPERATORS.indexOf(op)}", file, line, text, it, op.id, op.describe(text, it))
                    }
                }.distinctBy { it.after }
            }
        }

    fun remake(file: String, id: String, lineText: String): Mutation? {
        // The id must match the whole pattern, for example "m12-off-by-one-18". Any other shape
        // returns null.
        val parts = Regex("m(\\d+)-([a-z-]+)-(\\d+)").matchEntire(id) ?: return null
        // The index must exist and the operator there must carry the same kind, otherwise the id
        // is rejected.
        val op = OPERATORS.getOrNull(parts.groupValues[3].toInt())
            ?.takeIf { it.id == parts.groupValues[2] } ?: return null
        if (comment(lineText)) return null
        // The edit is recomputed from lineText, so it returns null once the line no longer
        // matches.
        val after = apply(op, lineText) ?: return null
        return Mutation(id, file, parts.groupValues[1].toInt(), lineText, after, op.id, op.describe(lineText, after))
    }

    private fun comment(text: String): Boolean {
        val t = text.trimStart()
        // Blank lines count as comments here, so no mutation is made for them.
        return t.startsWith("//") || t.startsWith("#") || t.startsWith("*") || t.startsWith("/*") || t.isEmpty()
    }

    private fun apply(op: Operator, text: String): String? {
        // Cutting at " //" leaves the earlier offsets unchanged. The match range can therefore
        // index the full text.
        val code = text.substringBefore(" //")
        val match = op.pattern.findAll(code).firstOrNull { !inString(code, it.range.first) } ?: return null
        return text.substring(0, match.range.first) + op.replace(match) + text.substring(match.range.last + 1)
    }

    /** Whether position [at] of [text] lies inside a quoted string; a backslash skips the next character. */
    private fun inString(text: String, at: Int): Boolean {
        var quote: Char? = null
        var i = 0
        while (i < at) {
            val c = text[i]
            // A backslash advances past the next character, so an escaped quote neither opens nor
            // closes a string.
            if (c == '\\') i++
            else if (quote == null && (c == '"' || c == '\'' || c == '`')) quote = c
            else if (c == quote) quote = null
            i++
        }
        return quote != null
    }
}
