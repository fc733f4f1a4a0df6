package com.altatix.quiz.incident

import com.altatix.client.response.quiz.QuizCommit
import com.altatix.quiz.Evidence
import com.altatix.quiz.Question
import com.altatix.quiz.QuestionExtra
import com.altatix.quiz.history.HistoryQuestions
import kotlin.random.Random

/**
 * Builds the incident questions. Two kinds.
 *
 * The **case** question: an incident report with a confirmed cause, and you
 * click the line that caused it. The grading range is the incident's line and
 * twelve lines around it.
 *
 * The **fix** question: lines of a file's blame that come from a bug-fix commit,
 * and you click a line of the fix. The grading range is the fix's lines and six
 * lines around them.
 */
class IncidentQuestions(private val random: Random) {

  /** One case question per in-scope incident with a positive line. */
  fun fromCases(incidents: List<QuizIncident>, inScope: (String) -> Boolean): List<Question> =
    incidents
      .filter { inScope(it.file) && it.line > 0 }
      .mapIndexed { i, c -> question("i${i + 1}", c) }

  /** At most one question per file, from the blamed lines of a bug-fix commit. */
  fun fromFixes(histories: List<HistoryQuestions.FileHistory>): List<Question> {
    // Counts only questions actually built, so fix ids run f1, f2, … with no gaps for files that
    // yield none, in the order of histories.
    var n = 0
    // A line group needs a commit sha, a subject matching FIX, and 1 to 8 lines. Shuffling with
    // the injected random before take(1) keeps at most one per file, and the pick repeats for a
    // seeded Random.
    return histories.flatMap { h ->
      h.blame.filter { b -> b.sha != null && FIX.containsMatchIn(b.subject) && b.lines.size in 1..HistoryQuestions.LINE_MAX }.shuffled(random).take(1).map { b ->
        val log = h.log.firstOrNull { it.sha == b.sha }
        // Lines need not be contiguous: [10, 11, 15] gives evidence 10..15 and a grading range of
        // 4..21. The 1..LINE_MAX filter keeps min and max from throwing on an empty list.
        val a = b.lines.min()
        val z = b.lines.max()
        // Runs once per kept group, inside map.
        n++
        Question(
          id = "f$n",
          kind = "incident",
          subject = h.file.path,
          chapter = "inside",
          prompt = "This bug was fixed in ${h.file.path.substringAfterLast('/')}. Click a line of the fix.",
          options = emptyList(),
          key = b.lines.map { "$it" },
          evidence = Evidence(file = h.file.path, startLine = a, endLine = z),
          explanation = "Lines ${HistoryQuestions.ranges(b.lines)} are the fix \"${b.subject.trim()}\" made, still there. Knowing where a bug was fixed is knowing where it could come back.",
          file = h.file.path,
          startLine = maxOf(1, a - HistoryQuestions.AROUND),
          endLine = z + HistoryQuestions.AROUND,
          factKey = "fix|${h.file.path}|${b.sha}",
          form = "fix",
          about = Evidence(file = h.file.path, startLine = a, endLine = z),
          extra = QuestionExtra(
            lead = "**Bug:** ${b.subject.trim()}${(log?.body ?: b.body).takeIf(String::isNotBlank)?.let { "\n\n${it.trim()}" } ?: ""}",
            commit = QuizCommit(b.sha!!, b.author ?: "", b.time ?: 0, b.subject, log?.body ?: b.body),
          ),
        )
      }
    }
  }

  companion object {
    /**
     * Word-bounded and case-insensitive: "Fixed crash" matches, "prefix" and "fixture" do not.
     */
    val FIX = Regex(
      "\\b(fix(e[sd])?|bug|crash(es|ed)?|hotfix|regression|revert(s|ed)?|broke(n)?|npe|null pointer|race|leak)\\b",
      RegexOption.IGNORE_CASE,
    )

    /**
     * A case question. [prompt] and [explanation] replace the default wording;
     * the grading anchor and the card stay the same.
     */
    fun question(id: String, c: QuizIncident, prompt: String? = null, explanation: String? = null): Question {
      // a fence one longer than any run of tildes in the report, at least three
      val fence = "~".repeat(maxOf(3, (Regex("~+").findAll(c.report).maxOfOrNull { it.value.length } ?: 0) + 1))
      // On line 1 only two options remain. Line 5 grades on 1..17.
      return Question(
        id, "incident", c.file,
        chapter = "inside",
        prompt = prompt ?: "This came in. Click the line that caused it.",
        options = emptyList(),
        // the owner's line, the lines around it
        key = listOf(c.line - 1, c.line, c.line + 1).filter { it > 0 }.map { "$it" },
        evidence = Evidence(file = c.file, startLine = c.line, endLine = c.line),
        explanation = explanation ?: "The confirmed cause: ${c.cause}",
        file = c.file,
        startLine = maxOf(1, c.line - 12),
        endLine = c.line + 12,
        factKey = "case|${c.id}",
        form = "case",
        about = Evidence(file = c.file, startLine = c.line, endLine = c.line),
        // the report, fenced intact
        extra = QuestionExtra(lead = "**${c.title}**\n\n$fence\n${c.report.trim()}\n$fence"),
      )
    }
  }
}
