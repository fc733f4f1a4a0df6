package com.altatix.quiz.agent

import com.altatix.client.response.block.QuizOption
import com.altatix.client.response.quiz.QuizCommit
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.quiz.QuestionKinds
import com.altatix.quiz.agent.skill.QuizSkill
import com.altatix.quiz.history.HistoryQuestions
import com.altatix.quiz.incident.IncidentQuestions
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.practice.Mutations
import com.altatix.quiz.tests.Drill
import com.altatix.quiz.tests.TestDrills
import com.altatix.workspace.WorkspaceManager
import java.text.BreakIterator
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.random.Random

/**
 * Checks a [QuizDraft] written by Sensei against the material and the workspace before it becomes
 * a [Drill]: the kind must be one this quiz asks for, and the cited file, commits, lines and
 * functions must all be real.
 */
class DraftChecker(
    internal val material: QuizMaterial,
    internal val workspace: WorkspaceManager,
    private val skills: List<QuizSkill>,
    internal val drills: TestDrills?,
    internal val random: Random,
    private val maxTestDrills: Int = MAX_TEST_DRILLS,
) {
    /** The kinds this quiz's tracks ask for: what Sensei may draft and what a draft must match. */
    private val kinds:
        Set<String> =
        material.tracks
            .flatMap { QuestionKinds.BY_TRACK[it] ?: emptyList() }
            .toSet()

    /** Test drills made so far. */
    internal var testDrills = 0

    suspend fun check(
        draft: QuizDraft,
        id: String,
    ): Drill {
        val kind = draft.kind.trim()
        // Kinds come from the quiz's tracks, so a kind from another track is refused here even if
        // Sensei can draft it.
        if (kind !in kinds) return Drill.refused("\"${kind}\" is not a kind this quiz asked for (${kinds.joinToString()}).")
        // some kinds are made by the app and never drafted
        if (!QuestionKinds.of(kind).drafted) return Drill.refused("$kind questions are made by the app; draft another kind.")
        if (draft.prompt.isBlank() || draft.explanation.isBlank()) {
            return Drill.refused("A $kind draft needs a prompt and an explanation.")
        }
        if (draft.scenario.isBlank()) {
            return Drill.refused("Give a concrete scenario the reader can reason about before asking for a decision.")
        }
        // The file a draft cites must be one of the material's files; only an incident that
        // cites a confirmed case may go without one.
        val file = draft.file?.trim()?.trimStart('/')
        // Only an incident citing a confirmed case may skip the file check, so every other branch
        // below can rely on file being non-null and one of the material's files.
        if (kind != "incident" || draft.case == null) {
            if (file == null || material.files.none { it.path == file }) {
                return Drill.refused(
                    "$kind cites ${file ?: "no file"}, " +
                        "which is not a file of this quiz's scope.",
                )
            }
        }
        val drill =
            when (kind) {
                "history_line" -> line(draft, file!!, id, "history_line")
                "which_test" -> tested { broken(draft, file!!, MadeWithTests(this, id, draft)::invoke) }
                "spot_bug" -> broken(draft, file!!, MadeDrill(id, draft)::invoke)
                "fill_in" -> tested { function(draft, file!!, MadeFillIn(this, id, draft)::invoke) }
                "predict" -> predict(draft, file!!, id)
                "write_test" -> tested { MadeLike(draft, this, file, id).invoke() }
                "history_order" -> order(draft, file!!, id)
                "incident" -> incident(draft, file, id)
                "history_why" -> why(draft, file!!, id)
                "skill" -> skill(draft, file!!, id)
                else -> Drill.refused("$kind is not a kind Sensei drafts.")
            }
        // A refused drill carries no question and is returned unchanged.
        val question = drill.question ?: return drill
        // every drill leads with the drafted scenario, ahead of its own lead
        val lead = listOfNotNull(draft.scenario.trim(), question.extra.lead).joinToString("\n\n")
        return Drill(question.copy(extra = question.extra.copy(lead = lead)))
    }

    /** The drafted paths that exist in the workspace, normalized, in the order cited, without repeats. */
    internal suspend fun existing(paths: List<String>): List<String> {
        val known = workspace.tree().files.toSet()
        // Leading slashes are dropped so that "/src/A.kt" matches "src/A.kt"; the first cited
        // position of each path is kept.
        return paths.map { it.trim().trimStart('/') }.filter { it in known }.distinct()
    }

    /** Makes a test drill when tests can run, at most [maxTestDrills] a quiz. */
    private suspend fun tested(make: suspend () -> Drill): Drill {
        if (drills == null) {
            return Drill.refused("Tests cannot run here, so test drills are off; draft another kind.")
        }
        // The limit is checked before building, so a quiz never holds more than maxTestDrills test
        // drills.
        if (testDrills >= maxTestDrills) {
            return Drill.refused("At most $maxTestDrills test drills a quiz: each is a build. Draft another kind.")
        }
        val made = make()
        // A refused drill does not count, so only made questions use up the budget of test drills.
        if (made.question != null) testDrills++
        return made
    }

    /** Resolve a drafted function name to a real, breakable function in the cited file. */
    private suspend fun function(
        draft: QuizDraft,
        file: String,
        make: suspend (Breakable) -> Drill,
    ): Drill {
        val symbol = draft.symbol ?: return Drill.refused("${draft.kind} needs `symbol`: the function's name.")
        // A drafted "parse(String)" becomes "parse".
        val name = symbol.trim().substringBefore('(')
        // the material's own breakable function first, else one found in the workspace
        val found =
            material.breakable(file, name) ?: breakable(file, name)
                ?: return Drill.refused("$file declares no function $name of 3 to 60 lines that the quiz can use.")
        return make(found)
    }

    /**
     * The shortest callable named [name] of 3 to 60 lines in [file], read from the workspace,
     * with the mutations its lines allow.
     */
    private suspend fun breakable(
        file: String,
        name: String,
    ): Breakable? {
        val symbol =
            workspace.outline(file)
                .filter { it.callable && it.name == name && (it.endLine - it.startLine + 1) in 3..60 }
                .minByOrNull { it.endLine - it.startLine } ?: return null
        val span = workspace.lines(file, symbol.startLine, symbol.endLine) ?: return null
        // This never throws here, because check() has already confirmed that file is one of the
        // material's files.
        val source = material.files.first { it.path == file }
        return Breakable(
            source,
            symbol.name,
            symbol.startLine,
            symbol.endLine,
            span.text,
            span.language,
            Mutations.of(file, symbol.startLine, span.text.lines()),
        )
    }

    /** A drill over a resolved function and a mutation of it. */
    internal suspend fun broken(
        draft: QuizDraft,
        file: String,
        make: suspend (Breakable, Mutation) -> Drill,
    ): Drill = function(draft, file, BrokenDrill(draft, file, make)::invoke)

    /** A commit's record: from the file's log, or else from its blame. */
    private fun commit(
        sha: String,
        h: HistoryQuestions.FileHistory,
    ): QuizCommit? {
        // The log record is preferred; a commit known only from blame falls back to an empty
        // author and time 0 when those are missing.
        h.log.firstOrNull { it.sha == sha }?.let {
            return QuizCommit(it.sha, it.author, it.time, it.subject, it.body)
        }
        return h.blame.firstOrNull { it.sha == sha }?.let {
            QuizCommit(sha, it.author.orEmpty(), it.time ?: 0L, it.subject, it.body)
        }
    }

    /** A drafted sha, resolved only when it matches a known commit of this file. */
    private fun sha(
        cited: String?,
        h: HistoryQuestions.FileHistory,
    ): String? {
        // A cited sha is lowercased before it is matched as a prefix of the known shas.
        val s = cited?.trim()?.lowercase() ?: return null
        // at least seven characters of a sha are needed
        if (s.length < 7) return null
        val known = (h.log.map { it.sha } + h.blame.mapNotNull { it.sha }).distinct()
        // a prefix of two known commits is ambiguous and resolves to none
        return known.singleOrNull { it.startsWith(s) }
    }

    /** A history_why drill: the reason the commit's body documents for a block it changed. */
    private suspend fun why(
        draft: QuizDraft,
        file: String,
        id: String,
    ): Drill {
        val h = material.history(file) ?: return Drill.refused("$file has no history in the material.")
        val sha =
            sha(draft.sha, h) ?: return Drill.refused(
                "history_why cites ${draft.sha ?: "no sha"}, which is not a commit of $file's history.",
            )
        val start = draft.startLine ?: return Drill.refused("history_why needs startLine and endLine.")
        val end = draft.endLine ?: start
        // At most 80 lines: 10..89 is accepted, while 10..90 is refused.
        if (start < 1 || end < start || end - start + 1 > MAX_WHY_LINES) {
            return Drill.refused("Cite one short block of changed code.")
        }
        // the cited commit must have written some of the cited lines
        val changed = h.blame.firstOrNull { it.sha == sha }?.lines ?: emptyList()
        // Overlap is enough here: the commit must have written at least one cited line, unlike a
        // line drill, where it must have written every one.
        if (changed.any { it in start..end }.not()) {
            return Drill.refused("The cited commit did not write any of $file:$start-$end.")
        }
        // sha() only returns shas known from the log or the blame, and commit() searches both, so
        // the result is never null here.
        val commit = commit(sha, h)!!
        val reason = draft.rationale.trim()
        val body = commit.body.trim()
        // The rationale must equal, after trimming and with matching case, one whole sentence of
        // the body as split by the sentence iterator; a part of a sentence is refused, and so is a
        // rationale that only repeats the subject, ignoring case.
        if (reason.isBlank() || reason.equals(commit.subject.trim(), true) || !quotesSentence(body, reason)) {
            return Drill.refused("Quote the documented reason from the body of this commit. If it has none, choose another change.")
        }
        val wrong = draft.wrong.map { it.trim() }
        // Wrong options may not appear anywhere in the body, ignoring case. Because the reason is
        // a sentence of that body, no wrong option can equal it, so indexOf(reason) below finds
        // the one right option.
        if (wrong.size !in 2..3 || wrong.any { it.isBlank() || body.contains(it, true) } || wrong.map { norm(it) }.distinct().size != wrong.size) {
            return Drill.refused("Give two or three distinct alternative reasons, supported by neither the commit body nor its cited change.")
        }
        val code = workspace.lines(file, start, end) ?: return Drill.refused("$file:$start-$end cannot be read.")
        // A shorter endLine means the file ends before the cited end, so a partial or truncated
        // block is refused.
        if (code.endLine != end || code.truncated) return Drill.refused("Cite a complete block within the file.")
        // The injected random fixes the option order, so a seeded Random gives repeatable drills.
        val all = (wrong + reason).shuffled(random)
        val options = all.mapIndexed { i, v -> QuizOption("o${i + 1}", v) }
        val question =
            Question(
                id = id,
                kind = "history_why",
                subject = file,
                chapter = "inside",
                prompt = "Which reason did the author document for this change?",
                options = options,
                key = listOf(options[all.indexOf(reason)].id),
                evidence = Evidence(file, start, end),
                explanation = draft.explanation.trim(),
                factKey = "hwhy|$file|$start|$sha",
                form = "rationale",
                about = Evidence(file, start, end),
                extra = QuestionExtra(lead = "```${code.language}\n${code.text}\n```", commit = commit),
            )
        return Drill(question = question)
    }

    private fun quotesSentence(
        body: String,
        quote: String,
    ): Boolean {
        // Locale.ROOT keeps the sentence splitting independent of the default locale of the host.
        val boundary = BreakIterator.getSentenceInstance(Locale.ROOT).apply { setText(body) }
        var start = boundary.first()
        var end = boundary.next()
        while (end != BreakIterator.DONE) {
            if (body.substring(start, end).trim() == quote) return true
            start = end
            end = boundary.next()
        }
        return false
    }

    /**
     * A line drill: the commit is shown with its subject, author, day and body, and the learner
     * finds a line it wrote; any line of the cited block is right.
     */
    private fun line(
        draft: QuizDraft,
        file: String,
        id: String,
        kind: String,
    ): Drill {
        val h = material.history(file) ?: return Drill.refused("$file has no history in the material.")
        val sha =
            sha(draft.sha, h)
                ?: return Drill.refused(
                    "$kind cites ${draft.sha ?: "no sha"}, " +
                        "which is not a commit of $file's history.",
                )
        val start = draft.startLine ?: return Drill.refused("$kind needs the exact startLine of the operation to find.")
        val end = draft.endLine ?: start
        // At most five lines: 10..14 is accepted, while 10..15 is refused.
        if (start < 1 || end < start || end - start >= MAX_CLICK_LINES) {
            return Drill.refused("Cite the single guard or operation the learner should locate.")
        }

        // every answer line must be one the cited commit wrote
        val changed = h.blame.firstOrNull { it.sha == sha }?.lines ?: emptyList()
        // Every cited line must come from the commit, since any line of the block is accepted as
        // an answer.
        if ((start..end).any { it !in changed }) {
            return Drill.refused("Every answer line must have been written by the cited commit.")
        }

        val commit = commit(sha, h)!!
        val lead =
            buildString {
                append("**").append(commit.subject.trim()).append("**  \n")
                append(commit.author).append(" · ").append(day(commit.time))
                // The sha is shown by its first eight characters only.
                append(" · `").append(sha.take(8)).append('`')
                if (commit.body.isNotBlank()) append("\n\n").append(commit.body.trim())
            }
        // An incident over a fix commit reuses the line drill, and only its group and fact keys
        // mark it as a fix.
        val isFix = kind == "incident"
        return Drill(
            Question(
                id = id,
                kind = kind,
                subject = file,
                chapter = "inside",
                prompt = "Select a line in ${file.substringAfterLast('/')} " + "that implements the change described above.",
                options = emptyList(),
                key = (start..end).map { it.toString() },
                evidence = Evidence(file, start, end),
                explanation = draft.explanation.trim(),
                file = file,
                startLine = maxOf(1, start - 6),
                endLine = end + 6,
                factKey = (if (isFix) "fix" else "hline") + "|$file|$sha",
                form = if (isFix) "fix" else "line",
                about = Evidence(file, start, end),
                extra = QuestionExtra(lead = lead, commit = commit),
            ),
        )
    }

    /** Chronology is proven by the recorded commits, not by the model asking us to trust its labels. */
    private fun order(
        draft: QuizDraft,
        file: String,
        id: String,
    ): Drill {
        val h = material.history(file) ?: return Drill.refused("$file has no history in the material.")
        // Two cited prefixes of one commit collapse here, so the sizes differ and the draft is
        // refused; the message counts the cited entries that were lost.
        val shas = draft.shas.mapNotNull { sha(it, h) }.distinct()
        if (shas.size != draft.shas.size || shas.size !in 3..5) {
            return Drill.refused("history_order needs three to five commits of $file's history; ${draft.shas.size - shas.size} of those cited are not.")
        }
        val commits = shas.mapNotNull { sha -> h.log.firstOrNull { it.sha == sha } }
        // Only commits in the log qualify, and their times must differ, so sorting by time gives
        // exactly one right order.
        if (commits.size != shas.size || commits.map { it.time }.distinct().size != commits.size) {
            return Drill.refused("history_order's commits must all be in $file's log, at different times.")
        }
        if (commits.map { it.subject.trim() }.distinct().size != commits.size) {
            return Drill.refused("history_order's commits need different subjects, or the order cannot be told.")
        }
        // Option ids follow the shuffled order, so "c1" says nothing about which commit came
        // first.
        val ordered = commits.shuffled(random).mapIndexed { i, c -> c to QuizOption("c${i + 1}", c.subject.trim(), c.author) }
        return Drill(
            Question(
                id = id,
                kind = "history_order",
                subject = file,
                chapter = "inside",
                prompt = "Arrange the changes to ${file.substringAfterLast('/')} from earliest to latest.",
                options = ordered.map { it.second },
                key = ordered.sortedBy { it.first.time }.map { it.second.id },
                evidence = Evidence(file, 1, 1),
                explanation = draft.explanation.trim(),
                factKey = "horder|$file|${commits.sortedBy { it.sha }.joinToString(",") { it.sha }}",
                form = "order",
            ),
        )
    }

    /** A predict drill over a resolved function. */
    private suspend fun predict(
        draft: QuizDraft,
        file: String,
        id: String,
    ): Drill = function(draft, file) { b -> predictDrill(draft, file, id, b) }

    /**
     * The day is taken in UTC, so it does not depend on the zone of the host.
     */
    private fun day(millis: Long): String = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()

    /**
     * An input of ` "Fix  It" ` becomes `fix it`: surrounding quotes are stripped, runs of
     * whitespace shrink to one space, and the case is lowered.
     */
    internal fun norm(v: String): String = v.trim().trim('"', '\'').replace("\\s+".toRegex(), " ").lowercase()

    /**
     * An incident drill: a confirmed case cited by its id, or else a line drill over a commit of
     * the file whose subject says it fixed something.
     */
    private suspend fun incident(
        draft: QuizDraft,
        file: String?,
        id: String,
    ): Drill {
        val cited = draft.case?.trim()
        if (cited != null) {
            val confirmed =
                material.incidents
                    .firstOrNull { it.id == cited }
                    ?: return Drill.refused("No confirmed incident has the id $cited.")
            return Drill(IncidentQuestions.question(id, confirmed, draft.prompt.trim(), draft.explanation.trim()))
        }
        if (file == null) return Drill.refused("An incident cites a confirmed case's id, or a fix commit's sha and file.")
        val h = material.history(file) ?: return Drill.refused("$file has no history in the material.")
        val sha =
            sha(draft.sha, h)
                ?: return Drill.refused(
                    "The incident cites ${draft.sha ?: "no sha"}, " +
                        "which is not a commit of $file's history.",
                )
        // A commit with no subject falls through as empty and fails the fix check.
        val subject = commit(sha, h)?.subject ?: ""
        if (IncidentQuestions.FIX.containsMatchIn(subject).not()) {
            return Drill.refused("${sha.take(8)} (\"${subject}\") does not say it fixed something: an incident drill needs a fix.")
        }
        return line(draft, file, id, "incident")
    }

    /** Contract-check Sensei's pick, then write the drill around lines the learner is shown. */
    private suspend fun skill(
        draft: QuizDraft,
        file: String,
        id: String,
    ): Drill {
        // Only skills with a construct pattern can be checked against code, so the others are
        // never offered.
        val skill = skills.firstOrNull { it.id == draft.skill?.trim() && it.construct != null }
            ?: return Drill.refused("skill \"${draft.skill}\" is not one of this quiz's language skills (${skills.filter { it.construct != null }.joinToString { it.id }}).")
        val start = draft.startLine ?: return Drill.refused("A skill question needs startLine and endLine.")
        val end = draft.endLine ?: start
        if (end < start || end - start + 1 > MAX_SKILL_LINES) {
            return Drill.refused("A skill question cites at most 30 lines.")
        }
        val code = workspace.lines(file, start, end) ?: return Drill.refused("$file:$start-$end cannot be read.")
        if (skill.construct!!.containsMatchIn(code.text).not()) {
            return Drill.refused("$file:$start-$end does not show ${skill.id} (nothing matches ${skill.construct.pattern}): cite the lines that do.")
        }
        val options = draft.options.map(String::trim).filter(String::isNotEmpty)
        if (options.size !in 3..5 || options.distinct().size != options.size) {
            return Drill.refused("A skill question needs three to five different options.")
        }
        val answer = draft.answer
        // The answer indexes the trimmed options after blanks are dropped, not the list as it was
        // drafted.
        if (answer == null || answer !in options.indices) {
            return Drill.refused("A skill question needs `answer`: the index of the right option.")
        }
        // The indices are shuffled rather than the texts, so the right option is found as the
        // position of answer in the shuffle.
        val shuffled = options.indices.shuffled(random)
        val rendered = shuffled.mapIndexed { i, o -> QuizOption("o${i + 1}", options[o]) }
        return Drill(
            Question(
                id = id,
                kind = "skill",
                subject = file,
                chapter = "built",
                prompt = draft.prompt.trim(),
                options = rendered,
                key = listOf(rendered[shuffled.indexOf(answer)].id),
                evidence = Evidence(file, start, end),
                explanation = draft.explanation.trim(),
                factKey = "skill|${skill.id}|$file|$start",
                form = skill.id,
                about = Evidence(file, start, end),
                author = "sensei",
                extra = QuestionExtra(lead = "```${code.language}\n${code.text}\n```", learn = skill.learn),
            ),
        )
    }

    companion object {
        /** Test drills a quiz may hold: each is a build. */
        const val MAX_TEST_DRILLS = 3
        /**
         * The line limits that why, line and skill check.
         */
        const val MAX_WHY_LINES = 80
        const val MAX_CLICK_LINES = 5
        const val MAX_SKILL_LINES = 30
    }
}
