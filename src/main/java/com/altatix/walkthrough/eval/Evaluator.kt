/*
 * Evaluates a single Kotlin function from the workspace. evaluate finds the symbol's lines through
 * WorkspaceIndex and checks that every parameter without a default has an input. It then builds a
 * script from the file's kotlin, java and javax imports, the function, and a call with named
 * arguments. run compiles the script with the Kotlin script engine and evaluates it on a daemon
 * thread bounded by TIMEOUT_MS. Both compile errors and thrown exceptions are mapped back to lines
 * of the file.
 */
package com.altatix.walkthrough.eval

import com.altatix.client.request.WalkEvalRequest
import com.altatix.workspace.WorkspaceIndex
import javax.script.Compilable
import javax.script.ScriptEngineManager
import javax.script.ScriptException
import kotlin.concurrent.thread

/**
 * Runs one function of the open folder on given inputs. Only Kotlin runs: the function's text is
 * lifted out of its file, with the file's kotlin/java imports, and called by name in the Kotlin
 * script engine, so a function that needs code outside itself stops with the compiler's reason.
 */
class Evaluator(private val index: WorkspaceIndex) {

    /** Null when no function has the request's id. */
    fun evaluate(request: WalkEvalRequest): Evaluation? {
        val node = index.node(request.symbolId) ?: return null
        val language = index.language(node.file)
        if (language != "kotlin") {
            return Evaluation(false, listOf("The evaluator only runs Kotlin functions; $language is not supported."), null)
        }
        val text = index.text(node.file) ?: return null
        val name = node.label.substringBefore('(').trim()
        // startLine and endLine are 1-based and inclusive: 10 and 14 give subList(9, 14), which is
        // five lines.
        val body = text.lines().subList(node.startLine - 1, node.endLine).joinToString("\n")
        // Matches fun, then the shortest run without a parenthesis, then the name as a whole word
        // and its opening parenthesis; so fun <T> List<T>.sum( is found for sum.
        val fn = Regex("""\bfun\b[^(]*?\b${Regex.escape(name)}\s*\(""").find(body) ?: return null
        val given = request.inputs.map { it.name }.toSet()
        // fn.range.last is the offset of that opening parenthesis.
        val missing = parameters(body, fn.range.last).firstOrNull { !it.second && it.first !in given }
        if (missing != null) {
            val why = "the parameter ${missing.first} has no value and no default"
            return Evaluation(true, emptyList(), EvalOutcome("stopped", null, null, why, missing.first))
        }
        // Modifiers that only make sense inside a class are dropped; the line count stays the same.
        val header = body.substring(0, fn.range.first).replace(MODIFIERS, "")
        val imports = text.lines().filter { IMPORT.matches(it) }
        // Values are pasted in as source text: inputs a with value 1 and b with value listOf(2)
        // give sum(a = 1, b = listOf(2)).
        val call = "$name(${request.inputs.joinToString { "${it.name} = ${it.value}" }})"
        val script = (imports + (header + body.substring(fn.range.first)) + call).joinToString("\n")
        // Script line n is line n - imports.size + startLine - 1 of the file, when it falls in the function.
        val line = { n: Int -> (node.startLine + n - 1 - imports.size).takeIf { it in node.startLine..node.endLine } }
        return Evaluation(true, emptyList(), run(script, line, node.owner))
    }

    private fun run(script: String, line: (Int) -> Int?, owner: String): EvalOutcome {
        // Compiling first keeps the compiler's errors apart from exceptions that the function
        // throws.
        val compiled = try {
            withLoader { (engines.getEngineByExtension("kts") as Compilable).compile(script) }
        } catch (e: ScriptException) {
            // The message reads like `Error: ERROR Unresolved reference: helper (Line_1.kts:2:12)`.
            val first = e.message.orEmpty().lineSequence().first()
            val at = LOCATION.find(first)
            val reason = first.removePrefix("Error: ").removePrefix("ERROR ").replace(LOCATION, "").trim()
            val why = if (owner.isEmpty()) reason else "it is a member of $owner and ran without an instance: $reason"
            return EvalOutcome("stopped", null, at?.groupValues?.get(1)?.toInt()?.let(line), why, null)
        }
        var outcome: EvalOutcome? = null
        // A daemon thread does not keep the JVM running if the call never returns.
        val worker = thread(isDaemon = true, contextClassLoader = LOADER) {
            outcome = try {
                // A Unit or null result comes back as no value; anything else as its toString().
                EvalOutcome("returned", compiled.eval()?.toString(), null, null, null)
            } catch (e: Throwable) {
                // An exception from eval that is wrapped in a ScriptException is unwrapped, so
                // value reads like "IllegalStateException: empty".
                val cause = (if (e is ScriptException) e.cause else null) ?: e
                val value = cause.javaClass.simpleName + (cause.message?.let { ": $it" } ?: "")
                // The first .kts frame is the innermost script line that the exception passed
                // through.
                val frame = cause.stackTrace.firstOrNull { it.fileName?.endsWith(".kts") == true }
                EvalOutcome("threw", value, frame?.lineNumber?.let(line), null, null)
            }
        }
        worker.join(TIMEOUT_MS)
        // A run still going is interrupted and otherwise left to end on its own.
        return outcome ?: EvalOutcome("stopped", null, null, "it ran too long", null).also { worker.interrupt() }
    }

    /** The parameters after the signature's opening parenthesis: name and whether it has a default. */
    private fun parameters(body: String, open: Int): List<Pair<String, Boolean>> {
        // Walks from after the opening parenthesis, counting bracket depth and skipping quoted
        // text. A comma at depth 0 ends a parameter; the closing parenthesis drops depth below 0,
        // ends the last parameter and stops the walk. In (a: Int, b: Map<String, Int> = mapOf())
        // the comma inside <> is skipped, giving a with no default and b with one.
        val params = mutableListOf<Pair<String, Boolean>>()
        var depth = 0
        var quoted = false
        var start = open + 1
        for (i in start until body.length) {
            val c = body[i]
            when {
                c == '"' && body[i - 1] != '\\' -> quoted = !quoted
                quoted -> {}
                // A > that follows - is the arrow of a function type, not a closing angle bracket.
                c in "([{<" -> depth++
                c in ")]}" || (c == '>' && body[i - 1] != '-') -> depth--
            }
            if (!quoted && depth <= 0 && (c == ',' || depth < 0)) {
                param(body.substring(start, i))?.let { params += it }
                if (depth < 0) break
                start = i + 1
            }
        }
        return params
    }

    /**
     * `total: Int = 0` gives total and true, as does a vararg, which may be left out; a blank part
     * (a trailing comma) gives null.
     */
    private fun param(part: String): Pair<String, Boolean>? {
        if (part.isBlank()) return null
        val words = part.substringBefore(':').trim().split(Regex("\\s+"))
        // Annotations, val or vararg come before the name, so the last word before the colon is
        // taken: vararg xs: Int gives xs and true.
        return words.last() to ("vararg" in words || part.substringAfter(':').contains('='))
    }

    /**
     * Restores the previous loader even when compiling throws.
     */
    private fun <T> withLoader(block: () -> T): T {
        val thread = Thread.currentThread()
        val saved = thread.contextClassLoader
        thread.contextClassLoader = LOADER
        try {
            return block()
        } finally {
            thread.contextClassLoader = saved
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000L

        /**
         * The engine takes its compile classpath from the thread's context class loader, so compiling
         * and running both happen with this library's own loader as context.
         */
        val LOADER: ClassLoader = Evaluator::class.java.classLoader

        val engines by lazy { ScriptEngineManager(LOADER) }

        val MODIFIERS = Regex("""\b(private|protected|internal|public|override|open|final|operator|infix)\s+""")

        val IMPORT = Regex("""\s*import\s+(kotlin|java|javax)\..*""")

        /**
         * Matches text such as (Line_1.kts:2:12) and captures the script line, 2.
         */
        val LOCATION = Regex("""\s*\(\S+\.kts:(\d+):\d+\)""")
    }
}

/** [supported] is false for a function of another language, with [notes] saying why. */
class Evaluation(val supported: Boolean, val notes: List<String>, val outcome: EvalOutcome?)

/**
 * [kind] is returned (the [value]), threw (the exception's simple name and message as [value], the
 * file [line] it was thrown at) or stopped ([why], the [line] the compiler points at, and [needs], a
 * parameter not given).
 */
class EvalOutcome(val kind: String, val value: String?, val line: Int?, val why: String?, val needs: String?)
