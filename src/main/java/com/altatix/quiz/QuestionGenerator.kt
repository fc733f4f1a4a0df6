package com.altatix.quiz

import com.altatix.client.response.FlowNode
import com.altatix.client.response.block.QuizOption
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.MapLink
import com.altatix.workspace.WorkspaceManager
import kotlin.random.Random

/**
 * Builds quiz questions about the code files of the indexed map, reading file
 * outlines and lines from the workspace.
 *
 * Each question is tied to a fact (its fact key), so a fact is asked at most once
 * per pool, and a quiz can bring back facts that were missed before.
 */
class QuestionGenerator(
    private val map: CodeMap,
    private val workspace: WorkspaceManager,
    private val random: Random,
) {
    /**
     * Sorted by path, so seeded shuffles depend only on the random state, not on map order.
     */
    private val code = map.files.values
        .filter { it.category == "code" && it.language != null }
        .sortedBy { it.path }

    fun scope(path: String, folder: Boolean): List<MapFile> {
        // The trailing slash keeps "src/a" from matching "src/ab/x.kt". An empty path matches
        // every code file.
        val under = if (path.isEmpty()) "" else "$path/"
        return when {
            folder -> code.filter { it.path.startsWith(under) }
            else -> code.filter { it.path == path }
        }
    }

    /**
     * Draws a quiz of [length] questions over the files in scope. With a [focus],
     * questions that hold for it are picked first and the rest of the pool fills up.
     */
    internal suspend fun generate(
        path: String,
        folder: Boolean,
        length: Int,
        asked: Set<String> = emptySet(),
        missed: Set<String> = emptySet(),
        focus: QuizFocus? = null,
    ): QuizPlan {
        // Files in focus come first, so the subject limit cuts from the others.
        val scope = scope(path, folder).shuffled(random)
        // Focus files first, then the rest, each keeping the shuffled order.
        val focusFirst = if (focus == null) scope else
            scope.filter { it.path in focus.files } + scope.filterNot { it.path in focus.files }

        // At least MIN_SUBJECTS files, or twice the length when larger: length 40 takes up to 80.
        val subjects = focusFirst.take(maxOf(MIN_SUBJECTS, length * 2))
        // An empty scope gives an empty plan with zero counts.
        if (subjects.isEmpty()) return QuizPlan(emptyList(), fresh = 0, pool = 0)

        // With a focus, every focus file gets PER_KIND_ALONE rounds. Without one, only a lone
        // subject does.
        val pool = if (focus == null) facts(subjects) else facts(subjects, focus.files)
        // Counts unasked facts in the whole pool, including ones this quiz does not draw.
        val fresh = pool.count { it.factKey !in asked }

        if (focus == null) {
            val pick = pick(pool, length, asked, missed)
            return QuizPlan(numbered(pick.questions), pick.fresh, fresh, pick.returned)
        }

        // Questions on the focus first; the rest of the pool tops up what is missing.
        val primary = pick(pool.filter { focus.holds(it) }, length, asked, missed)
        // need is at most zero when the focus alone filled the quiz. The supporting pick gets its
        // own retake share of need / 3 and never sees focus questions, so no fact key is drawn
        // twice.
        val need = length - primary.questions.size
        val supporting = if (need <= 0) Picked(emptyList(), 0, 0)
            else pick(pool.filterNot { focus.holds(it) }, need, asked, missed)
        return QuizPlan(
            numbered(primary.questions + supporting.questions),
            fresh = primary.fresh + supporting.fresh,
            pool = fresh,
            returned = primary.returned + supporting.returned,
            focused = primary.questions.size,
        )
    }

    /**
     * Every question the [subjects] can support, one per fact key.
     *
     * Each file gets its own random seed, so the questions asked about one file in
     * a round draw from the same order of its edges, lines and symbols. Files in
     * [deep] get several rounds; the others get one.
     */
    suspend fun facts(
        subjects: List<MapFile>,
        deep: Set<String> = if (subjects.size == 1) setOf(subjects.single().path) else emptySet(),
    ): List<Question> {
        val built = mutableListOf<Question>()
        var seq = 0
        fun next(): String = "q${++seq}"
        for (file in subjects) {
            // One seed per file, drawn from the shared random in subject order. Every round
            // rebuilds the same permutation from it and takes element k, so rounds of one builder
            // never pick the same edge, site or symbol twice.
            val seed = random.nextLong()
            for (k in 0 until if (file.path in deep) PER_KIND_ALONE else 1) {
                built += listOfNotNull(
                    whoCalls(file, next(), k, seed),
                    whatCalls(file, next(), k, seed),
                    findLine(file, next(), k, seed),
                    declares(file, next(), k, seed),
                )
            }
            built += listOfNotNull(
                notCalled(file, next()),
                orderFlow(file, next()),
                whereLives(file, next()),
            )
        }
        // The first question for a fact key wins, in build order. A call from A into B is keyed
        // "calls|A|B" both by whatCalls on A and by whoCalls on B, so it is kept once. findLine's
        // declaration fallback and declares share "declares|id", and findLine runs first, so it
        // keeps that key.
        return built.distinctBy { it.factKey }
    }

    internal fun pick(
        pool: List<Question>,
        length: Int,
        asked: Set<String>,
        missed: Set<String>,
        kinds: List<String> = QuestionKinds.ALL,
    ): Picked {
        val unasked = pool.filter { it.factKey !in asked }
        // Up to a third of the quiz goes to what was missed before.
        val retake = pool.filter { it.factKey in missed }.shuffled(random).take(length / 3)
            .map { it.copy(again = true) }
        // Retaken facts must not be drawn again as fresh.
        val used = retake.mapTo(mutableSetOf()) { it.factKey }
        // Round robin across kinds for the fresh part, so one kind does not fill a
        // short quiz.
        val buckets = kinds.shuffled(random)
            .map { kind -> unasked.filter { it.kind == kind && it.factKey !in used }.toMutableList() }
        val out = retake.toMutableList()
        var fresh = 0
        // Each pass takes one question from every non-empty bucket and stops once a pass draws
        // nothing. Within a kind, questions keep pool order, so earlier subjects are drawn first.
        while (out.size < length) {
            var drew = false
            for (bucket in buckets) {
                if (bucket.isEmpty() || out.size >= length) continue
                out += bucket.removeAt(0)
                fresh++
                drew = true
            }
            if (!drew) break
        }
        // Short of questions: fill with already asked ones rather than hand back a
        // shorter quiz than was asked for.
        used += out.map { it.factKey }
        // Top-up questions are flagged returned but are not counted in Picked.returned, which only
        // counts the retake. The quiz can still come back short when the whole pool has fewer than
        // length questions.
        if (out.size < length) {
            out += pool.filter { it.factKey !in used }.shuffled(random).take(length - out.size)
                .map { it.copy(again = true) }
        }
        return Picked(out, fresh, retake.size)
    }

    /**
     * The final shuffle mixes focused and supporting questions. Ids become q1..qN in shown order,
     * and about is cleared on every question.
     */
    internal fun numbered(questions: List<Question>): List<Question> =
        questions.shuffled(random).mapIndexed { i, q -> q.copy(id = "q${i + 1}", about = null) }

    /** Questions drawn by [pick], with how many were fresh and how many came back. */
    class Picked(val questions: List<Question>, val fresh: Int, val returned: Int)

    // -- question builders --------------------------------------------------

    private fun name(path: String): String = path.substringAfterLast('/')
    /**
     * "a/b/c.kt" gives "b"; "c.kt" gives "(root)".
     */
    private fun folderOf(path: String): String =
        path.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { "(root)" }

    /**
     * Up to three wrong answers, preferring files in the same language (when there
     * are enough of them) and then files in the same module.
     */
    private fun distractors(f: MapFile, wrong: (MapFile) -> Boolean): List<MapFile> {
        val candidates = code.filter { it.path != f.path && wrong(it) }
        val sameLanguage = candidates.filter { it.language == f.language }
        // Same language only when it offers three or more. Same module comes first, and fewer than
        // three may come back.
        val pool = if (sameLanguage.size >= 3) sameLanguage else candidates
        val sameModule = pool.filter { it.module == f.module }.shuffled(random)
        val other = pool.filter { it.module != f.module }.shuffled(random)
        return (sameModule + other).take(3)
    }

    private fun fileChoice(
        id: String,
        kind: String,
        f: MapFile,
        prompt: String,
        right: String,
        wrong: List<MapFile>,
        evidence: Evidence,
        explanation: String,
        chapter: String,
        fact: String,
        form: String,
        about: Evidence? = evidence.takeIf { it.file == f.path },
    ): Question? {
        // Fewer than two wrong answers yields no question, so every choice has three or four
        // options.
        if (wrong.size < 2) return null
        // The right path must not be among the wrong ones, or indexOf would point at the first
        // copy.
        val all = (wrong.map { it.path } + right).shuffled(random)
        val options = all.mapIndexed { i, p ->
            QuizOption("o${i + 1}", name(p), folderOf(p))
        }
        return Question(
            id = id, kind = kind, subject = f.path, chapter = chapter,
            prompt = prompt, options = options, key = listOf(options[all.indexOf(right)].id),
            evidence = evidence, explanation = explanation, factKey = fact, form = form, about = about,
        )
    }

    // -- grounded in graph edges --------------------------------------------

    private fun calling(links: List<MapLink>?): List<MapLink> =
        (links ?: emptyList()).filter { it.calls > 0 && it.examples.isNotEmpty() }

    /**
     * "Foo.bar(a, b)" gives "Foo.bar".
     */
    private fun fn(signature: String): String = signature.substringBefore('(')

    /**
     * Which file makes the [k]th call into [f]. The callers are sorted before the
     * seeded shuffle, so the same seed always picks the same edge.
     */
    private fun whoCalls(f: MapFile, id: String, k: Int, seed: Long): Question? {
        val links = calling(map.incoming[f.path])
            .filter { map.files[it.from]?.category == "code" }
            .sortedBy { it.from }
            .shuffled(Random(seed))
        // k past the number of caller edges gives null, so deep rounds stop at the edge count.
        val link = links.getOrNull(k) ?: return null
        val site = link.examples.first()
        val callers = (map.incoming[f.path] ?: emptyList())
        // Files linking in without a qualifying call are still excluded as wrong answers.
        val everyCaller = links.map { it.from }.toSet() + callers.map { it.from }
        return fileChoice(id, "who_calls", f,
            prompt = "A change to ${fn(site.callee)}() in ${name(f.path)} could affect a caller. " +
                "In which file would you inspect that call?",
            right = link.from,
            wrong = distractors(f) { it.path !in everyCaller },
            evidence = Evidence(site.file, site.line, site.line),
            explanation = "${name(link.from)} calls ${fn(site.callee)}() at line " +
                "${site.line}, from ${fn(site.caller)}().",
            chapter = "where",
            // Keyed on caller and callee, so each edge is its own fact.
            fact = "calls|${link.from}|${f.path}",
            form = "who_calls",
            // The called function's span in this file, when the map knows it.
            about = map.functions.values
                .firstOrNull { it.file == f.path && it.label.substringBefore('(') == fn(site.callee).substringAfterLast('.') }
                ?.let { Evidence(f.path, it.startLine, it.endLine) },
        )
    }

    private fun whatCalls(f: MapFile, id: String, k: Int, seed: Long): Question? {
        val links = calling(map.outgoing[f.path])
            .filter { map.files[it.to]?.category == "code" }
            .sortedBy { it.to }
            .shuffled(Random(seed))
        val link = links.getOrNull(k) ?: return null
        val site = link.examples.first()
        val callees = (map.outgoing[f.path] ?: emptyList())
        // Any file this one links to, not only calls with examples, is kept out of the wrong
        // answers.
        val everyCallee = callees.map { it.to }.toSet()
        return fileChoice(id, "what_calls", f,
            prompt = "While tracing ${fn(site.caller)}() in ${name(f.path)}, you reach its call to " +
                "${fn(site.callee)}(). Which file contains the callee?",
            right = link.to,
            wrong = distractors(f) { it.path !in everyCallee },
            evidence = Evidence(site.file, site.line, site.line),
            explanation = "${fn(site.caller)}() calls ${fn(site.callee)}() in ${name(link.to)}, at line ${site.line}.",
            chapter = "where",
            fact = "calls|${f.path}|${link.to}",
            form = "what_calls",
        )
    }

    /** A NEGATIVE question: which of these does this file never call? */
    private fun notCalled(f: MapFile, id: String): Question? {
        // Draws from the shared random, not a per-file seed, and needs three called files.
        val callees = calling(map.outgoing[f.path]).filter { map.files[it.to]?.category == "code" }
            .sortedBy { it.to }.shuffled(random).take(3)
        if (callees.size < 3) return null
        // Built from every outgoing link, so the odd file has no link from this one at all.
        val calledSet = (map.outgoing[f.path] ?: emptyList()).map { it.to }.toSet()
        val odd = distractors(f) { it.path !in calledSet }.firstOrNull() ?: return null
        val candidates = (callees.map { it.to } + odd.path).shuffled(random)
        val options = candidates.mapIndexed { i, p -> QuizOption("o${i + 1}", name(p), folderOf(p)) }
        // Evidence is the first example of the first shown callee.
        val site = callees.first().examples.first()
        return Question(
            id = id, kind = "what_calls", subject = f.path, chapter = "where",
            prompt = "Which of these does ${name(f.path)} NOT call into?",
            options = options, key = listOf(options[candidates.indexOf(odd.path)].id),
            evidence = Evidence(site.file, site.line, site.line),
            explanation = "${name(f.path)} calls into ${callees.joinToString(", ") { name(it.to) }}, " +
                "never into ${name(odd.path)}.",
            factKey = "notcalls|${f.path}|${odd.path}", form = "not_called",
            about = site.takeIf { it.file == f.path }?.let { Evidence(it.file, it.line, it.line) },
        )
    }

    private suspend fun declares(f: MapFile, id: String, k: Int, seed: Long): Question? {
        // Never the symbol named after the file itself. Sorted before the seeded
        // shuffle, so the same seed always picks the same symbol.
        val symbols = workspace.outline(f.path)
            .filterNot { it.name.equals(name(f.path).substringBeforeLast('.'), ignoreCase = true) }
            .sortedWith(compareBy({ it.callable }, { it.startLine }))
            .shuffled(Random(seed))
        // k past the symbol count gives null.
        val symbol = symbols.getOrNull(k) ?: return null
        // Files where the map has a function named like the symbol, or owned by it,
        // cannot be wrong answers.
        val named = map.functions.values
            .filter { it.owner == symbol.name || it.label.substringBefore('(') == symbol.name }
            .map { it.file }
            .toSet()
        // Evidence covers the start line and at most three more: start 40 ending at 41 shows
        // 40..41.
        return fileChoice(id, "where_lives", f,
            prompt = "Which file declares ${symbol.name}${if (symbol.callable) "()" else ""}?",
            right = f.path,
            wrong = distractors(f) { it.path !in named },
            // the first lines of the declaration, not the whole body
            evidence = Evidence(f.path, symbol.startLine, (symbol.startLine + 3).coerceAtMost(symbol.endLine)),
            explanation = "${symbol.name} is declared in ${name(f.path)}, at line ${symbol.startLine}.",
            chapter = "inside",
            fact = "declares|${symbol.id}",
            form = "which_file",
        )
    }

    /**
     * A question answered by clicking a line: preferably the line of a call this
     * file makes, else the line a function is declared on.
     */
    private suspend fun findLine(f: MapFile, id: String, k: Int, seed: Long): Question? {
        val callSites = calling(map.outgoing[f.path]).flatMap { it.examples }
            .filter { it.file == f.path }.sortedBy { it.line }
        val declarations = workspace.outline(f.path).filter { it.callable }.sortedBy { it.startLine }
        if (callSites.isNotEmpty()) {
            // With calls present, a site that fails the checks below falls through to a
            // declaration only when k is 0.
            val site = callSites.shuffled(Random(seed)).getOrNull(k) ?: return null
            // Only a line holding a single call, and one the workspace can read.
            if (callSites.count { it.line == site.line } == 1 &&
                workspace.lines(f.path, site.line, site.line) != null
            ) {
                // The innermost function around the call frames the source shown.
                val around = declarations
                    .filter { it.startLine <= site.line && site.line <= it.endLine }
                    .minByOrNull { it.endLine - it.startLine }
                // Evidence spans two lines either side, clipped at 1: line 1 gives 1..3. With no
                // enclosing function, the frame is five lines either side.
                val line = site.line
                return Question(
                    id = id, kind = "find_line", subject = f.path, chapter = "inside",
                    prompt = "In ${name(f.path)}, click the line where " +
                        "${fn(site.caller)}() calls ${fn(site.callee)}().",
                    key = listOf("$line", "$line"),
                    evidence = Evidence(f.path, (line - 2).coerceAtLeast(1), line + 2),
                    explanation = "Line $line: the call to ${fn(site.callee)}().",
                    file = f.path,
                    startLine = around?.startLine ?: (line - 5).coerceAtLeast(1),
                    endLine = around?.endLine ?: (line + 5),
                    factKey = "site|${f.path}|$line",
                    form = "find_call",
                    about = Evidence(f.path, line, line),
                )
            }
        }
        // A declaration stands in only for the first round of a file with calls.
        if (k > 0 && callSites.isNotEmpty()) return null
        // Same seed as the call-site shuffle, over a different list.
        val declared = declarations.shuffled(Random(seed)).getOrNull(k) ?: return null
        val line = declared.startLine
        return Question(
            id = id, kind = "find_line", subject = f.path, chapter = "inside",
            prompt = "In ${name(f.path)}, click the line where ${declared.name}() is declared.",
            key = listOf("$line", "$line"),
            evidence = Evidence(f.path, line, (line + 3).coerceAtMost(declared.endLine)),
            explanation = "${declared.name}() starts at line $line.",
            file = f.path,
            startLine = 1,
            endLine = f.lines.coerceAtLeast(declared.endLine),
            factKey = "declares|${declared.id}",
            form = "find_declaration",
            about = Evidence(f.path, line, declared.endLine),
        )
    }

    /**
     * Put a chain of three or four calls, starting in this file, in the order they
     * run. A chain never comes back to a function already in it, and chains whose
     * labels repeat are skipped, since two options must not read the same.
     */
    private fun orderFlow(f: MapFile, id: String): Question? {
        // Sorted before the shuffle, so the order does not depend on map iteration.
        val starts = map.functions.values.filter { it.file == f.path }.sortedBy { it.startLine }.shuffled(random)
        for (first in starts) {
            val chain = mutableListOf(first)
            while (chain.size < 4) {
                // Extend along call edges, never onto a function already in the chain.
                val next = workspace.edges(chain.last().id, true)
                    .filter { it.type == "call" }
                    .sortedBy { it.to }
                    .mapNotNull { map.functions[it.to] ?: workspace.node(it.to) }
                    .firstOrNull { child -> chain.none { it.id == child.id } }
                    ?: break
                chain += next
            }
            // Chains shorter than three are dropped and the next start is tried.
            if (chain.size < 3) continue
            val labels = chain.map { it.label() }
            if (labels.toSet().size != labels.size) continue
            // Keys s1..sN follow run order, so the keys themselves are the answer.
            val keys = (1..chain.size).map { "s$it" }
            val items = keys.zip(labels)
                .map { (key, label) -> QuizOption(key, label, name(chain[keys.indexOf(key)].file)) }
            // A shuffle that leaves the order unchanged would show the answer; rotate
            // by one instead.
            val options = items.shuffled(random)
                .let { if (it == items) items.drop(1) + items.first() else it }
            return Question(
                id = id, kind = "order_flow", subject = f.path, chapter = "where",
                prompt = "Put these calls in the order they run, the first caller first.",
                options = options, key = keys,
                evidence = Evidence(first.file, first.startLine, (first.startLine + 12).coerceAtMost(first.endLine)),
                explanation = labels.joinToString(" → "),
                factKey = "chain|" + chain.joinToString(">") { it.id },
                form = "order",
                about = Evidence(first.file, first.startLine, first.endLine),
            )
        }
        // No start function gave a usable chain.
        return null
    }

    /** Owner and name of a function, as in `Owner.name()`. */
    private fun FlowNode.label(): String =
        listOf(owner, label.substringBefore('(')).filter { it.isNotEmpty() }.joinToString(".") + "()"

    private fun whereLives(f: MapFile, id: String): Question? {
        // Test and docs layers are never offered, as answer or decoy.
        val layers = map.layers().filter { it.id != "test" && it.id != "docs" }
        val layer = map.layerOf(f)
        val own = layers.find { it.id == layer }
        val wrong = layers.filter { it.id != layer }.shuffled(random).take(3)
        // Needs the file's own layer among those left, plus two others.
        if (own != null && wrong.size >= 2) {
            val all = (wrong.map { it.name } + own.name).shuffled(random)
            val options = all.mapIndexed { i, n -> QuizOption("o${i + 1}", n) }
            return Question(
                id = id, kind = "where_lives", subject = f.path, chapter = "what",
                prompt = "Which layer is ${name(f.path)} in?",
                options = options, key = listOf(options[all.indexOf(own.name)].id),
                evidence = Evidence(f.path, 1, f.lines.coerceIn(1, 6)),
                explanation = "${name(f.path)} is in the ${own.name} layer: ${own.description}",
                factKey = "layer|${f.path}", form = "layer",
            )
        }
        // Fallback when no layer question can be made: which FOLDER.
        val home = f.path.substringBeforeLast('/', "")
        // A file at the root has home "", shown as "(root)" with no detail.
        val decoys = code.map { it.path.substringBeforeLast('/', "") }.distinct()
            .filter { it != home }.shuffled(random).take(3)
        if (decoys.size < 2) return null
        val all = (decoys + home).shuffled(random)
        val options = all.mapIndexed { i, p ->
            QuizOption("o${i + 1}", p.substringAfterLast('/').ifEmpty { "(root)" }, p.ifEmpty { null })
        }
        return Question(
            id = id, kind = "where_lives", subject = f.path, chapter = "what",
            prompt = "Which folder holds ${name(f.path)}?",
            options = options, key = listOf(options[all.indexOf(home)].id),
            evidence = Evidence(f.path, 1, f.lines.coerceIn(1, 6)),
            explanation = "${name(f.path)} is in ${home.ifEmpty { "the root" }}.",
            factKey = "folder|${f.path}", form = "folder",
        )
    }

    companion object {
        /** Files the facts are built from: at least this many, or twice the quiz length. */
        private const val MIN_SUBJECTS = 60

        /**
         * Rounds of call, line and declaration questions for a file asked about on
         * its own; other files get one round.
         */
        private const val PER_KIND_ALONE = 4
    }
}
