package com.altatix.quiz.history

import com.altatix.client.response.block.QuizOption
import com.altatix.client.response.quiz.QuizCommit
import com.altatix.codemap.MapFile
import com.altatix.git.GitBlame
import com.altatix.git.GitLogEntry
import com.altatix.git.GitRepository
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.workspace.WorkspaceManager
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Questions built from a file's git history: [read] pulls each file's log and line blame,
 * then [facts] turns them into questions.
 *
 *   WHY      — name the change that wrote most of a symbol as it is now.
 *   LINE     — click a line a given commit wrote that is still there.
 *   ORDER    — put 3 or 4 of the file's changes in the order they landed.
 *   COCHANGE — which file most often changes in the same commit.
 *   EXPERT   — who wrote most of the file (dominant line author).
 */
class HistoryQuestions(private val workspace: WorkspaceManager, private val random: Random) {

    /** One file's git log and line blame. */
    class FileHistory(val file: MapFile, val log: List<GitLogEntry>, val blame: List<GitBlame>)

    fun read(repo: GitRepository, files: List<MapFile>): List<FileHistory> =
        files.mapNotNull { f ->
            val log = repo.commits(f.path, LOG)
            /**
             * A zero-line file still asks for blame on line 1. A null blame becomes empty, and
             * files with no log are dropped entirely.
             */
            if (log.isEmpty()) null else FileHistory(f, log, repo.blame(f.path, 1, max(1, f.lines)).orEmpty())
        }

    /** Distinct, non-blank authors of the repo's recent log (up to [AUTHORS_LOG] commits). */
    fun authors(repo: GitRepository): List<String> =
        repo.commits("", AUTHORS_LOG).map { it.author }.filter { it.isNotBlank() }.distinct()

    /** Turns the read histories into questions. [code] supplies co-change decoys and [people]
     *  extends the author pool for expert decoys. Each file yields up to five questions; ids
     *  run h1, h2, … across all files, and questions with the same fact key are dropped. */
    suspend fun facts(histories: List<FileHistory>, code: List<MapFile>, people: List<String> = emptyList()): List<Question> {
        // Trimmed, de-duplicated subjects from every file form the pool of wrong answers for WHY.
        val subjects = histories.flatMap { h -> h.log.map { it.subject.trim() } }
            .filter { it.isNotEmpty() }.distinct()
        val authors = (histories.flatMap { h -> h.log.map { it.author } + h.blame.mapNotNull { it.author } } + people)
            .filter { it.isNotBlank() }.distinct()
        // Every file consumes five ids, h1 to h5, then h6 to h10, even when a builder returns null
        // or a question is later dropped as a duplicate. So ids can have gaps but stay tied to the
        // file's position and builder.
        var n = 0
        return histories.flatMap { h ->
            listOfNotNull(
                why(h, subjects, "h${++n}"),
                line(h, "h${++n}"),
                order(h, "h${++n}"),
                cochange(h, code, "h${++n}"),
                expert(h, authors, "h${++n}"),
            )
        }.distinctBy { it.factKey }
    }

    // ── builders ───────────────────────────────────────────────────────────────

    private suspend fun why(h: FileHistory, subjects: List<String>, id: String): Question? {
        val path = h.file.path
        // Which change put down most of a symbol — needs distinct subjects to distinguish.
        for (sym in workspace.outline(path).filter { it.endLine - it.startLine >= 2 }.sortedBy { it.startLine }.shuffled(random)) {
            val span = sym.startLine..sym.endLine
            // On a tie in line count, maxByOrNull keeps the first blame entry, so ties are not
            // rejected here.
            val top = h.blame.filter { it.sha != null }.map { b -> b to b.lines.count { it in span } }
                .filter { it.second > 0 }.maxByOrNull { it.second } ?: continue
            val (b, n) = top
            // Needs a strict majority: for a 10-line symbol the top change must have written at
            // least 6 lines, because 5 * 2 <= 10 skips it.
            if (n * 2 <= span.count()) continue                     // no single change dominates

            val right = b.subject.trim()
            // Wrong options are the file's other change subjects, topped up with subjects
            // from the other histories, so no option duplicates another or the answer.
            val own = h.log.map { it.subject.trim() }.filter { it != right }.distinct().shuffled(random)
            val elsewhere = subjects.filter { it != right && it !in own }
            val wrong = (own + elsewhere.shuffled(random)).distinct().take(3)
            // At least two wrong options are needed, so a question has 3 or 4 choices. A blame
            // entry with a blank subject cannot be the answer.
            if (wrong.size < 2 || right.isEmpty()) continue
            val (options, key) = options(right, wrong)

            return Question(
                id = id,
                kind = "history_why",
                subject = path,
                chapter = "inside",
                prompt = "Which change shaped most of ${sym.name} in ${name(path)} as it is now?",
                options = options,
                key = listOf(key),
                evidence = Evidence(path, sym.startLine, sym.endLine),
                explanation = "${b.sha!!.take(8)} by ${b.author ?: "someone"} on " +
                    "${b.time?.let(::day) ?: "an unknown day"} wrote $n of its ${span.count()} lines: " +
                    "\"$right\".",
                factKey = "hwhy|$path|${sym.name}|${b.sha}",
                form = "why",
                about = Evidence(path, sym.startLine, sym.endLine),
                extra = QuestionExtra(commit = commitOf(b.sha!!, h.log, h.blame)),
            )
        }
        return null
    }

    private fun line(h: FileHistory, id: String): Question? {
        val path = h.file.path
        val run = h.blame.filter { it.sha != null && it.lines.size in 1..LINE_MAX && it.subject.isNotBlank() }
            .shuffled(random).firstOrNull() ?: return null
        // The filter guarantees 1 to LINE_MAX lines, so min and max never hit an empty list.
        val lo = run.lines.min()
        val hi = run.lines.max()
        val commit = commitOf(run.sha!!, h.log, h.blame)
        val lead = buildString {
            append("**")
            append(run.subject.trim())
            append("**  \n")
            append(run.author ?: "Someone")
            append(" · ").append(run.time?.let(::day) ?: "")
            append(" · `").append(run.sha!!.take(8)).append('`')
            if (run.body.isNotBlank()) append("\n\n").append(run.body.trim())
        }
        return Question(
            id = id,
            kind = "history_line",
            subject = path,
            chapter = "inside",
            prompt = "This commit changed ${name(path)}. Click a line it wrote that is still there.",
            options = emptyList(),
            key = run.lines.map { "$it" },
            evidence = Evidence(path, lo, hi),
            explanation = "Lines ${ranges(run.lines)} of ${name(path)} are still as " +
                "\"${run.subject.trim()}\" wrote them.",
            file = path,
            max(1, lo - AROUND),
            hi + AROUND,
            factKey = "hline|$path|${run.sha}",
            form = "line",
            about = Evidence(path, lo, hi),
            extra = QuestionExtra(lead = lead, commit = commit),
        )
    }

    private fun order(h: FileHistory, id: String): Question? {
        val path = h.file.path
        // Distinct subjects and distinct times: identical titles or timestamps can't be ordered.
        val distinct = h.log.filter { it.subject.isNotBlank() }
            .distinctBy { it.subject.trim() }
            .distinctBy { it.time }
        if (distinct.size < 3) return null
        val size = if (distinct.size >= 4) 4 else 3
        // Picks are sorted oldest first for the explanation. They are then reshuffled for display,
        // and the key re-sorts by time to recover the order.
        val picks = distinct.shuffled(random).take(size).sortedBy { it.time }
        val items = picks.shuffled(random).mapIndexed { i, c -> c to QuizOption("c${i + 1}", c.subject.trim(), c.author) }
        val key = items.sortedBy { it.first.time }.map { it.second.id }
        return Question(
            id = id,
            kind = "history_order",
            subject = path,
            chapter = "inside",
            prompt = "Put these changes to ${name(path)} in the order they landed, oldest first.",
            options = items.map { it.second },
            key = key,
            evidence = Evidence(path, 1, min(max(1, h.file.lines), 6)),
            explanation = picks.joinToString(" → ") { "${day(it.time)} \"${it.subject.trim()}\"" },
            factKey = "horder|$path|${picks.joinToString(",") { it.sha }}",
            form = "order",
        )
    }

    /** Co-change — of the file's recent commits touching 2..[BULK] files, which other mapped
     *  code file most often changed in the same commit. Decoys are mapped files that never
     *  co-changed with it. */
    private fun cochange(h: FileHistory, code: List<MapFile>, id: String): Question? {
        val path = h.file.path
        val mapped = code.associateBy { it.path }
        // A commit touching more files than BULK is left out.
        val commits = h.log.filter { it.files.size in 2..BULK }
        val together = commits.flatMap { c -> c.files.filter { it != path && it in mapped } }
            .groupingBy { it }.eachCount()
        val ranked = together.entries.sortedByDescending { it.value }
        // One shared commit is not enough; the partner must have co-changed at least twice.
        val top = ranked.firstOrNull()?.takeIf { it.value >= 2 } ?: return null
        // The sort is stable and ties are rejected outright, so the answer never depends on map
        // order.
        if (ranked.getOrNull(1)?.value == top.value) return null  // need a clear partner
        // Decoys: mapped files that never co-changed with this one — prefer files from the
        // same module and language, then the same language.
        val decoys = code.filter { it.path != path && it.path !in together }
        val pool = decoys.filter { it.language == h.file.language && it.module == h.file.module }.shuffled(random) +
            decoys.filter { it.language == h.file.language }.shuffled(random) + decoys.shuffled(random)
        // distinctBy keeps the first occurrence, so same-module same-language files win, then
        // same-language, then any mapped file.
        val wrong = pool.distinctBy { it.path }.take(3)
        if (wrong.size < 2) return null
        val opts = (wrong.map { it.path } + top.key).shuffled(random)
        // The hint is the parent directory name: "src/app/Main.kt" gives "app", and a bare
        // "Main.kt" gives "(root)".
        val options = opts.mapIndexed { i, p -> QuizOption("o${i + 1}", name(p), p.substringBeforeLast('/', "").substringAfterLast('/').ifEmpty { "(root)" }) }
        // This count also includes commits outside 2..BULK files, so it can exceed the commits
        // actually used for ranking.
        val scanned = h.log.count { path in it.files || it.files.isEmpty() }   // commits to this file, or with no file list
        return Question(
            id = id,
            kind = "history_cochange",
            subject = path,
            chapter = "where",
            prompt = "When ${name(path)} changes, which file most often changes in the same commit?",
            options = options,
            key = listOf(options[opts.indexOf(top.key)].id),
            evidence = Evidence(path, 1, min(max(1, h.file.lines), 6)),
            explanation = "In ${top.value} of the last $scanned commits to ${name(path)}, " +
                "${name(top.key)} changed too: a change to one usually needs the other.",
            factKey = "hco|$path|${top.key}",
            form = "cochange",
        )
    }

    /** EXPERT — dominant line author. Needs a clear winner (≥40% of lines, unique top);
     *  decoys are drawn from [authors]. */
    private fun expert(h: FileHistory, authors: List<String>, id: String): Question? {
        val path = h.file.path
        val byLines = h.blame.filter { it.sha != null && !it.author.isNullOrBlank() }
            .groupBy { it.author!! }.mapValues { (_, bs) -> bs.sumOf { it.lines.size } }
        val total = byLines.values.sum()
        val top = byLines.maxByOrNull { it.value } ?: return null
        // Integer form of a 40% threshold: 40 of 100 lines passes (400 < 400 is false), 39 fails.
        // The total == 0 check also protects the percentage division below.
        if (total == 0 || top.value * 10 < total * 4) return null                // < 40% → no real expert
        if (byLines.count { it.value == top.value } > 1) return null             // tie → ambiguous
        val wrong = authors.filter { it != top.key }.shuffled(random).take(3)
        if (wrong.size < 2) return null
        val (options, key) = options(top.key, wrong)
        val last = h.log.firstOrNull { it.author == top.key }?.time
        return Question(
            id = id,
            kind = "history_expert",
            subject = path,
            chapter = "what",
            prompt = "Who wrote most of ${name(path)} as it is now: the person to ask about it?",
            options = options,
            key = listOf(key),
            evidence = Evidence(path, 1, min(max(1, h.file.lines), 6)),
            explanation = "${top.key} wrote ${(100 * top.value) / total}% of its lines" +
                (last?.let { ", and last changed it on ${day(it)}" } ?: "") + ".",
            factKey = "hexpert|$path|${top.key}",
            form = "expert",
        )
    }

    /** Shuffled options + the id of the right label (the one equal to [right]). */
    private fun options(right: String, wrong: List<String>): Pair<List<QuizOption>, String> {
        val labels = (wrong + right).shuffled(random)
        val opts = labels.mapIndexed { i, l -> QuizOption("o${i + 1}", l) }
        // indexOf finds the answer because callers never put right into wrong, so exactly one
        // label matches.
        return opts to opts[labels.indexOf(right)].id
    }

    /**
     * Dates use UTC, so a commit made near local midnight can show the neighbouring day.
     */
    private fun day(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate().toString()

    /**
     * The log entry wins when present. Otherwise blame fills in, with "" for a missing author and
     * 0 for a missing time. The result is null if the sha is in neither.
     */
    private fun commitOf(sha: String, log: List<GitLogEntry>, blame: List<GitBlame>): QuizCommit? =
        log.firstOrNull { it.sha == sha }
            ?.let { QuizCommit(it.sha, it.author, it.time, it.subject, it.body) }
            ?: blame.firstOrNull { it.sha == sha }?.let { QuizCommit(sha, it.author ?: "", it.time ?: 0L, it.subject, it.body) }

    private fun name(path: String) = path.substringAfterLast('/')

    companion object {
        const val LOG = 30        // recent commits read per file
        const val AUTHORS_LOG = 300 // recent repo commits read for the author list
        const val LINE_MAX = 8    // a blame entry must have at most this many lines
        const val AROUND = 6      // lines shown around the run
        const val BULK = 30       // a commit touching more files is not a co-change signal

        /** Sorted line numbers joined into runs, e.g. "3–5, 9". */
        fun ranges(lines: List<Int>): String {
            // first() throws on an empty list, so callers must pass at least one line. Example:
            // [9, 3, 4, 5] gives "3–5, 9".
            val sorted = lines.sorted()
            val out = mutableListOf<String>()
            var start = sorted.first()
            var prev = start
            for (l in sorted.drop(1)) {
                if (l == prev + 1) {
                    prev = l
                    continue
                }
                out += if (start == prev) "$start" else "$start–$prev"
                start = l
                prev = l
            }
            out += if (start == prev) "$start" else "$start–$prev"
            return out.joinToString(", ")
        }
    }
}
