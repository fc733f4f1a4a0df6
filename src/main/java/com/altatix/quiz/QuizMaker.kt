package com.altatix.quiz

import com.altatix.codemap.CodeMapManager
import com.altatix.git.GitRepository
import com.altatix.quiz.agent.DraftChecker
import com.altatix.quiz.agent.QuizAgent
import com.altatix.quiz.agent.QuizMaterial
import com.altatix.quiz.agent.skill.QuizSkills
import com.altatix.quiz.agent.skill.SkillContext
import com.altatix.quiz.history.HistoryQuestions
import com.altatix.quiz.incident.IncidentQuestions
import com.altatix.quiz.incident.IncidentSource
import com.altatix.quiz.practice.Breakable
import com.altatix.quiz.practice.SpotBugQuestions
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.tests.TestDrills
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Makes one quiz from the code map, Git history, practice candidates, test
 * drills and confirmed incidents. When an agent is available it drafts the
 * tracks other than code; without one the questions are made from facts alone.
 */
class QuizMaker(
    private val workspace: WorkspaceManager,
    private val codemap: CodeMapManager,
    private val incidents: IncidentSource,
    /** Null when no model is configured: the quiz is then made from facts alone. */
    private val agent: QuizAgent?,
    private val sandbox: Sandbox?,
) {
    /** One run: the questions plus the fresh/returned split and any notes. */
    class Made(
        val questions: List<Question>,
        val fresh: Int,
        val returned: Int,
        val notes: List<String>,
    )

    interface Listener : QuizAgent.Listener {
        /** A phase of the build, so the caller can show progress. */
        fun stage(id: String, status: String, detail: String = "") {}
    }

    suspend fun make(
        root: String,
        at: String,
        folder: Boolean,
        count: Int,
        tracks: List<String>,
        asked: Set<String>,
        missed: Set<String>,
        seed: Long,
        /** Files asked about first. */
        focus: QuizFocus? = null,
        /** Whether the agent may draft questions. */
        useAgent: Boolean = true,
        listener: Listener = object : Listener {
        },
        /** Topics handed to the drafting material. */
        topics: List<String> = emptyList(),
    ): Made {
        val map = codemap.current()
        // Every shuffle, pick and drill below draws from this generator, so the same seed and
        // inputs give the same quiz.
        val random = Random(seed)
        val generator = QuestionGenerator(map, workspace, random)
        val notes = mutableListOf<String>()

        // The subject pool, shuffled; focused files come first.
        val pool = generator.scope(at, folder).shuffled(random)
            .let { scoped ->
                focus?.let { f ->
                    scoped.filter { it.path in f.files } + scoped.filter { it.path !in f.files }
                } ?: scoped
            }
        // Takes at least MIN_SUBJECTS subjects, or twice the count when that is more. A count of
        // 40 takes 80.
        val subjects = pool.take(max(MIN_SUBJECTS, count * 2))
        // Nothing to quiz in this scope.
        if (subjects.isEmpty()) return Made(emptyList(), 0, 0, emptyList())

        // Phase 1 — gather the project's facts into one question pool per track.
        val codeFiles = map.files.values.filter { it.category == "code" && it.language != null }
        listener.stage(GATHER, "running")
        val pools = HashMap<String, List<Question>>()
        if ("code" in tracks) pools["code"] = generator.facts(subjects)

        val needsHistory = tracks.any { it == "history" || it == "incidents" }
        val history = if (needsHistory) {
            runInterruptible(Dispatchers.IO) {
                GitRepository.shared(Path.of(root))?.use { repository ->
                    val hq = HistoryQuestions(workspace, random)
                    // Because focused files lead the pool, they are the first to have their
                    // history read.
                    hq.read(repository, subjects.take(HISTORY_FILES)) to hq.authors(repository)
                }
            }
        } else null
        // history is also null when no track needs it, so the note is added only when history was
        // wanted.
        if (history == null && needsHistory) {
            notes.add("The folder is not in a Git repository, so there are no history questions.")
        }
        val histories = history?.first.orEmpty()
        val authors = history?.second.orEmpty()
        if ("history" in tracks) {
            pools["history"] = HistoryQuestions(workspace, random).facts(histories, codeFiles, authors)
        }

        val needsCandidates = tracks.any { it == "practice" || it == "tests" }
        val candidates = if (needsCandidates) {
            SpotBugQuestions(workspace, random).candidates(subjects.take(PRACTICE_FILES))
        } else emptyList()
        if ("practice" in tracks) {
            pools["practice"] = SpotBugQuestions(workspace, random).facts(candidates)
        }
        val usable = if ("tests" in tracks && candidates.isNotEmpty()) {
            testsOf(candidates)
        } else emptyMap()

        // Confirmed incidents for subjects in scope.
        val cases = if ("incidents" in tracks) {
            // If the incidents cannot be read, the quiz goes on with no incident cases instead of
            // failing.
            runCatching { incidents.confirmed(root) }.getOrDefault(emptyList())
                .filter { entry -> subjects.any { it.path == entry.file } }
        } else emptyList()
        if ("incidents" in tracks) {
            val incidentQuestions = IncidentQuestions(random)
            pools["incidents"] =
                incidentQuestions.fromCases(cases) { true } + incidentQuestions.fromFixes(histories)
        }

        val drills = if ("tests" in tracks) sandbox?.let { TestDrills(it, Path.of(root)) } else null
        if ("tests" in tracks && drills == null) {
            notes.add("Tests cannot be run here, so there are no test drills.")
        }

        val languages = subjects.mapNotNull { it.language }.toSet()
        val commits = histories.sumOf { it.log.size }
        listener.stage(GATHER, "done", "${subjects.size} files, $commits commits, ${candidates.size} functions")

        // Phase 2 — draft and check. Only tracks other than code reach the agent.
        val material = QuizMaterial(
            path = at,
            folder = folder,
            tracks = tracks,
            files = subjects,
            histories = histories,
            breakables = candidates,
            tests = usable,
            incidents = cases,
            topics = topics,
            languages = languages,
        )
        val active = QuizSkills.active(
            SkillContext(
                tracks = tracks,
                languages = languages,
                history = histories.isNotEmpty(),
                tests = drills != null,
                incidents = cases.isNotEmpty(),
            ),
        )
        val checker = DraftChecker(material, workspace, active, drills, random)
        val openTracks = tracks.filter { it != "code" }
        // The tracks list must not be empty, because quota divides by its size. For example, a
        // count of 10 over three tracks gives 4, 3 and 3.
        val plan = quota(tracks, count)
        val drafted = if (useAgent && agent?.available == true && openTracks.isNotEmpty()) {
            listener.stage(DRAFT, "running")
            // Test-track kinds are drafted only when drills can run them.
            val kinds = openTracks.flatMap { QuestionKinds.BY_TRACK.getValue(it) }
                .filter { QuestionKinds.of(it).drafted && (drills != null || QuestionKinds.trackOf(it) != "tests") }
            val result = agent.prepare(material, plan.filterKeys { it in openTracks }, kinds, active, checker, listener)
            if (result.dropped.size > 0) {
                notes.add("Some drafts did not hold up against the code and were left out.")
            }
            listener.stage(DRAFT, "done", "${result.questions.size} questions held up")
            result.questions
        } else {
            listener.stage(
                DRAFT,
                "skipped",
                if (agent?.available != true && openTracks.isNotEmpty()) "No model is set up: the questions are made from facts alone." else "",
            )
            // Skill questions are only ever drafted by a model.
            if ("skills" in tracks) {
                notes.add("Skill questions are written by Sensei, which needs a model; there are none in this quiz.")
            }
            emptyList()
        }

        // Phase 3 — compose: each track takes its share from the drafts first,
        // then from test drills or its own pool; a shortfall carries over to the
        // next track.
        listener.stage(CHECK, "running")
        val chosen = mutableListOf<Question>()
        val taken = mutableSetOf<String>()
        var owed = 0
        val gaps = mutableListOf<String>()
        for (track in tracks) {
            // A track's share grows by whatever the previous track could not fill. What the last
            // track still owes is made up by the overall fill below.
            val want = plan.getValue(track) + owed
            val mine = chosen.take(taken, drafted.filter { it.track == track }.take(want))
            var shortfall = want - mine.size
            when {
                shortfall <= 0 -> Unit
                track == "tests" && drills != null -> {
                    // Test drills only top the track up to three questions in all, counting
                    // drafted ones. If three or more are already drafted, need is zero or less and no
                    // drill is made. The rest of the shortfall is carried to the next track.
                    val need = min(shortfall, DraftChecker.MAX_TEST_DRILLS - mine.size)
                    shortfall -= chosen.take(taken, testDrills(drills, candidates, usable, need, taken, random)).size
                }
                else -> {
                    // Facts already taken by an earlier track are left out so the same fact is
                    // never asked twice.
                    val pool = pools[track].orEmpty().filter { it.factKey !in taken }
                    val picked = generator.pick(pool, shortfall, asked, missed, QuestionKinds.BY_TRACK.getValue(track))
                    shortfall -= chosen.take(taken, picked.questions).size
                }
            }
            // Kept at zero or more so that a surplus never shrinks the next track's share.
            owed = max(0, shortfall)
            // Tracks that ran short, skills and tests aside, are named in a note.
            if (owed > 0 && track != "skills" && track != "tests") gaps.add(track)
        }
        // Short overall: any pool makes up the count.
        if (chosen.size < count) {
            // The final fill draws from every pool without limiting kinds, so any track may make
            // up the count.
            val rest = pools.values.flatten().filter { it.factKey !in taken }
            chosen.take(taken, generator.pick(rest, count - chosen.size, asked, missed).questions)
        }
        // The note names short tracks only when the count was met, that is, when other kinds did
        // fill the gap.
        if (chosen.size >= count && gaps.isNotEmpty()) notes.add(
            "This scope has fewer ${gaps.joinToString(" and ")} questions than asked; other kinds made up the rest.",
        )
        listener.stage(CHECK, "done", "${chosen.size} questions")
        val numbered = generator.numbered(chosen)
        return Made(
            questions = numbered,
            fresh = numbered.count { it.factKey !in asked && !it.again },
            returned = numbered.count { it.again },
            notes = notes.distinct(),
        )
    }

    /** An even split of the count, the remainder going to the first tracks. */
    private fun quota(tracks: List<String>, count: Int): Map<String, Int> =
        tracks.mapIndexed { index, track -> track to (count / tracks.size + if (index < count % tracks.size) 1 else 0) }.toMap()

    /** Each candidate, keyed by file and name, with up to three test files that name or mention it. */
    private suspend fun testsOf(candidates: List<Breakable>): Map<String, List<String>> =
        runInterruptible(Dispatchers.IO) {
            // Each distinct name is looked up once, with at most three test files per name.
            val found = TestFinder(workspace.index).findAll(candidates.map { it.name }.distinct(), 3)
            candidates.associate { b ->
                "${b.file.path}#${b.name}" to (found[b.name]?.let { (it.named + it.mentioning.map { ref -> ref.file }).distinct().take(3) } ?: emptyList())
            }
        }

    /** Up to [need] test drills, trying at most [MAX_TEST_TRIES] candidates that have tests. */
    private suspend fun testDrills(
        drills: TestDrills,
        candidates: List<Breakable>,
        usable: Map<String, List<String>>,
        need: Int,
        taken: MutableSet<String>,
        random: Random,
    ): List<Question> {
        val made = mutableListOf<Question>()
        var attempts = 0
        for (target in candidates.shuffled(random)) {
            if (made.size >= need || attempts >= MAX_TEST_TRIES) break
            // Candidates with no test files are skipped without using an attempt. A drill that
            // yields no question or repeats a taken fact still uses one.
            val tests = usable["${target.file.path}#${target.name}"] ?: continue
            if (tests.isEmpty()) continue
            attempts++
            val id = "t${made.size + 1}"
            // With two or more tests the player picks which test catches a random mutation. A
            // single test can only be a fill-in.
            val drill = if (tests.size >= 2) {
                drills.whichTest(id, target, target.mutations.random(random), tests)
            } else {
                drills.fillIn(id, target, tests)
            }
            val drilled = drill.question ?: continue
            if (drilled.factKey in taken) continue
            made.add(drilled)
        }
        return made
    }

    /** Adds the questions whose fact is not yet taken, and returns them. */
    private fun MutableList<Question>.take(taken: MutableSet<String>, drafts: List<Question>): List<Question> {
        // taken.add returns false for a fact already held, so this one filter both records new
        // facts and drops repeats, including repeats within drafts itself.
        val fresh = drafts.filter { taken.add(it.factKey) }
        addAll(fresh)
        return fresh
    }

    companion object {
        const val GATHER = "gather"
        const val DRAFT = "draft"
        const val CHECK = "check"
        const val SAVE = "save"

        /** The least number of subjects the generator works over. */
        private const val MIN_SUBJECTS = 60
        const val HISTORY_FILES = 12
        const val PRACTICE_FILES = 16
        private const val MAX_TEST_TRIES = 4
    }
}
