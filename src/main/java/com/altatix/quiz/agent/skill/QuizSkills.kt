/*
 * Holds a fixed catalogue of quiz-generation skills and selects the ones that fit a repository
 * context. Each skill stores a predicate over SkillContext. Track skills test for one track name.
 * Language drills need the "skills" track plus one of their languages. active filters ALL by these
 * predicates, byId looks up a single skill, and playbook joins the chosen skills' instructions
 * into one text with a header per skill. The skills are built once, when the object is first used,
 * and every caller shares them.
 */
package com.altatix.quiz.agent.skill

import com.altatix.client.response.quiz.QuizLearn

/**
 * The generator's skills and the conditions under which each applies.
 *
 * A skill applies by facts about this repository: the languages in the
 * material and the tracks that are enabled.
 */
object QuizSkills {

    /**
     * Returns a predicate rather than a Boolean, so each skill keeps the test and runs it later
     * against whatever context is passed in; for example, a skill built with track("tests")
     * applies exactly when the context's tracks contain "tests".
     */
    private fun track(t: String): (SkillContext) -> Boolean = { t in it.tracks }

    /**
     * A language construct drill: applies when the "skills" track is enabled
     * and one of [languages] appears in the context.
     */
    private fun language(
        id: String,
        description: String,
        languages: Set<String>,
        construct: Regex,
        learn: QuizLearn,
        playbook: String,
    ) = QuizSkill(
        id = id,
        description = description,
        tools = listOf("search_code", "read_code"),
        appliesTo = { c -> "skills" in c.tracks && c.languages.any { it in languages } },
        playbook = playbook,
        construct = construct,
        learn = learn,
    )

    /**
     * Applies only when the "history" track is enabled. The playbook asks for three question kinds
     * (history_why, history_line, history_order), and these rely on the git tools listed here, so
     * a change to either the tools or the playbook should keep the two in step.
     */
    val HISTORY = QuizSkill(
        id = "history",
        description = "why the code is as it is, from its commits: the reason behind a line, the story of a file, who to ask",
        tools = listOf("git_log", "git_show", "git_history", "read_code"),
        appliesTo = track("history"),
        playbook =
            """
            The material lists each file's recent commits and who wrote its lines. Teach what only the history knows:
            1. Find commits whose message says WHY (a bug, an incident, a constraint, a customer, a revert), not "update" or "wip". `git_show` reads one with its diff of a file.
            2. history_why: read the diff and the commit body. Cite the changed lines and quote one complete sentence from the body as rationale. Give plausible competing explanations in wrong. The learner sees the code and chooses the documented reason; explain how the code addresses it. If the author recorded no reason, use another change or kind.
            3. history_line: a commit that left a few lines that still matter (a guard, a limit, a retry). Cite the sha, file and exact startLine and endLine of the operation to find. Each line you accept must perform the operation and belong to the commit.
            4. history_order: three or four commits that tell a story of one file (added, broke, fixed, made faster). Cite their shas; explain the story.
            5. Prefer commits from people who wrote much of the code and from fixes: that is what a newcomer cannot learn anywhere else.
            """.trimIndent(),
    )

    /**
     * Uses the same "practice" track as PREDICT, so enabling that one track makes both skills
     * active together. The playbook refers to mutations by the id that list_mutations returns,
     * which is why that tool is in the list.
     */
    val SPOT_BUG = QuizSkill(
        id = "spot-bug",
        description = "a real function with one line broken: which line, and what would go wrong",
        tools = listOf("list_mutations", "read_code", "find_references"),
        appliesTo = track("practice"),
        playbook =
            """
            1. Pick functions whose behaviour matters (money, permissions, retries, limits, parsing): `list_mutations` gives the ways one line of a function can be broken, each with an id.
            2. Pick the mutation whose effect is real and teachable: a boundary that lets an empty cart through, a check that is now skipped. Not one that cannot change behaviour.
            3. Cite file, function and the mutation id. Your explanation says what would go wrong in production with the broken line, using what callers do (`find_references`).
            """.trimIndent(),
    )

    /**
     * The playbook tells the agent to cite only inputs that evaluate ran to the end, because the
     * right answer is whatever a second run returns; inputs that stopped early would leave no
     * value to compare choices against.
     */
    val PREDICT = QuizSkill(
        id = "predict",
        description = "what a function returns for some inputs, run by the app's evaluator",
        tools = listOf("evaluate", "read_code"),
        appliesTo = track("practice"),
        playbook =
            """
            1. Pick a function with interesting branches whose inputs are plain values (numbers, strings, lists, small objects).
            2. Choose inputs that take a branch a newcomer would get wrong (the boundary, the empty case, the discount that does not apply).
            3. Call `evaluate` with them: it runs the function and says what it returns, or where it stopped. Only cite inputs it ran to the end.
            4. Give three wrong values a person might believe (the other branch's result, an off-by-one). The server runs it again; the right choice is what it returns.
            """.trimIndent(),
    )

    /**
     * Active when the "tests" track is enabled. Its playbook warns that every drill costs a build,
     * so the agent is told to pick few; the three kinds named there (which_test, fill_in,
     * write_test) all draw on find_tests and list_mutations.
     */
    val TESTS = QuizSkill(
        id = "tests",
        description = "the project's tests: which one catches a broken line, writing a function back, writing a test",
        tools = listOf("find_tests", "list_mutations", "read_code"),
        appliesTo = track("tests"),
        playbook =
            """
            Every test drill is run in a sandbox before it is asked, so pick ones that will hold up, and few: each is a build.
            1. which_test: a function with two or three tests (`find_tests`), and a mutation. Cite the tests by path; the server runs each on the broken copy. A mutation no test catches is a good question too ("None of them").
            2. fill_in: a short function (under 25 lines) its tests really exercise. Cite file, function and tests.
            3. write_test: a function whose behaviour is worth pinning, a mutation, and an existing test file to sit beside (`like`). You may give a `starter` in that test's style: its imports and an empty test, nothing that gives the answer away.
            """.trimIndent(),
    )

    /**
     * Active when the "incidents" track is enabled. It gets only git_show and read_code, so the
     * playbook relies on the material already listing the incidents and fix commits rather than
     * asking the agent to search the history for them.
     */
    val INCIDENTS = QuizSkill(
        id = "incidents",
        description = "what broke before: confirmed incidents and fix commits, as drills for whoever is on call next",
        tools = listOf("git_show", "read_code"),
        appliesTo = track("incidents"),
        playbook =
            """
            1. The material lists confirmed incidents (by id) and fix commits. Cite an incident by `case` id, or a fix by sha and file.
            2. Your prompt sets the scene ("Checkout started failing for gift cards after Tuesday's deploy."); your explanation says how to recognise this failure next time and where to look first.
            """.trimIndent(),
    )

    /**
     * The operator alternatives sit outside the \b group because "?.", "?:" and "!!" are not word
     * characters, so word boundaries around them would fail next to spaces. For "user?.name ?: x",
     * the first match is "?.". Keywords such as "data class" are matched only as whole words.
     */
    val KOTLIN = language(
        id = "kotlin",
        description = "Kotlin on this codebase: null safety, scope functions, data and sealed classes, object, extension functions",
        languages = setOf("kotlin"),
        construct = Regex(
            """\?\.|\?:|!!|\b(let|apply|also|run|with|takeIf|sealed|data class|object|lateinit|by lazy|inline|reified|when)\b""",
        ),
        learn = QuizLearn(
            "Kotlin language guide", "Kotlin", "https://kotlinlang.org/docs/basic-syntax.html",
        ),
        playbook =
            """
            Ask about Kotlin as THIS code uses it, never in the abstract: find a line that uses the feature (`search_code`), read it, and ask what it does here ("When `user` is null, what does line 12 give back?").
            Cite file and lines (start_line, end_line) that contain the construct; give four options with one right; the explanation teaches the rule in one or two sentences.
            """.trimIndent(),
    )

    /**
     * Has the same language set as KOTLIN, so a Kotlin context with the "skills" track activates
     * both drills. The pattern is split into two raw strings joined with +, and the opening
     * parenthesis of the group is closed only in the second piece, so both pieces must be edited
     * together.
     */
    val COROUTINES = language(
        id = "coroutines",
        description = "Kotlin coroutines on this codebase: suspend, scopes, dispatchers, cancellation, Flow",
        languages = setOf("kotlin"),
        construct = Regex(
            """\b(suspend|launch|async|await|withContext|coroutineScope|supervisorScope|runBlocking|""" +
                """Dispatchers|Flow|StateFlow|SharedFlow|Mutex|Channel|runInterruptible|ensureActive|CancellationException)\b""",
        ),
        learn = QuizLearn(
            "Coroutines guide", "Kotlin", "https://kotlinlang.org/docs/coroutines-guide.html",
        ),
        playbook =
            """
            Teach structured concurrency on the person's own code: which thread a block runs on (`withContext(Dispatchers.IO)`), what is cancelled when the caller goes away, what `launch` vs `async` gives back, why blocking work moves off the caller's thread, what a Flow emits and when.
            Cite file and lines that contain the construct; four options, one right; the explanation names the rule and why this code needs it.
            """.trimIndent(),
    )

    /**
     * The \b on each side keeps short words from matching inside longer ones: "var" matches in
     * "var x = 1" but not in "variable", because the "i" that follows leaves no word boundary.
     * Common words like "try" and "switch" mean that many Java files will contain some match.
     */
    val JAVA = language(
        id = "java",
        description = "Java on this codebase: streams, Optional, generics, try-with-resources, concurrency",
        languages = setOf("java"),
        construct = Regex(
            """\b(stream|Optional|var|record|sealed|switch|try|synchronized|CompletableFuture|ExecutorService|Collectors)\b""",
        ),
        learn = QuizLearn(
            "The Java Tutorials", "Oracle", "https://docs.oracle.com/javase/tutorial/",
        ),
        playbook =
            """
            Ask about Java as THIS code uses it: find the construct, read it, ask what it does here. Cite file and lines; four options, one right; teach the rule in the explanation.
            """.trimIndent(),
    )

    /**
     * Covers four language names, and a context that contains any one of them qualifies. As in
     * KOTLIN, "?." and "??" are outside the \b group because they are symbols, while hook names
     * like useEffect are matched only as whole identifiers.
     */
    val TYPESCRIPT = language(
        id = "typescript",
        description = "TypeScript and JavaScript on this codebase: async/await, promises, narrowing, optional chaining, React hooks",
        languages = setOf("typescript", "tsx", "javascript", "jsx"),
        construct = Regex(
            """\b(async|await|Promise|interface|type|as const|keyof|typeof|""" +
                """useState|useMemo|useCallback|useEffect|useSyncExternalStore)\b|\?\.|\?\?""",
        ),
        learn = QuizLearn(
            "TypeScript handbook", "TypeScript", "https://www.typescriptlang.org/docs/handbook/intro.html",
        ),
        playbook =
            """
            Ask about TypeScript or JavaScript as THIS code uses it: what an await waits for, what `?.` and `??` give, how a type narrows, when a hook runs. Cite file and lines; four options, one right; teach the rule.
            """.trimIndent(),
    )

    val PYTHON = language(
        id = "python",
        description = "Python on this codebase: comprehensions, generators, context managers, async, decorators, typing",
        languages = setOf("python"),
        construct = Regex(
            """\b(async|await|yield|with|lambda|dataclass|typing|Optional|asyncio)\b|@\w+|\bfor .* in .*\]""",
        ),
        learn = QuizLearn(
            "The Python Tutorial", "Python", "https://docs.python.org/3/tutorial/",
        ),
        playbook = "Ask about Python as THIS code uses it. Cite file and lines; four options, one right; teach the rule.",
    )

    /**
     * "go " keeps its trailing space, so the \b after it must sit before a word character: "go
     * func()" matches, because a boundary falls before "f". "context\." matches the start of calls
     * such as "context.Background".
     */
    val GO = language(
        id = "go",
        description = "Go on this codebase: goroutines, channels, defer, errors, interfaces",
        languages = setOf("go"),
        construct = Regex(
            """\b(go |chan|select|defer|context\.|errors\.|sync\.|interface)\b""",
        ),
        learn = QuizLearn(
            "A Tour of Go", "Go", "https://go.dev/tour/",
        ),
        playbook = "Ask about Go as THIS code uses it. Cite file and lines; four options, one right; teach the rule.",
    )

    /**
     * The order here sets the order of active's result and of the sections in playbook's text, and
     * it decides which skill byId finds first. A skill that is defined above but not listed here
     * is never active and cannot be found by id. LANGUAGES is a separate list and is not derived
     * from this one.
     */
    val ALL = listOf(
        HISTORY, SPOT_BUG, PREDICT, TESTS, INCIDENTS,
        KOTLIN, COROUTINES, JAVA, TYPESCRIPT, PYTHON, GO,
    )

    /** The language construct skills. */
    val LANGUAGES = listOf(KOTLIN, COROUTINES, JAVA, TYPESCRIPT, PYTHON, GO)

    /** The skills that apply to this generation's context. */
    fun active(context: SkillContext): List<QuizSkill> = ALL.filter { it.appliesTo(context) }

    /**
     * Returns the first skill in ALL whose id equals the given string exactly, or null when none
     * matches. The playbook function below turns an empty list into an empty string, and it
     * separates each "## Skill:" section from the next with a blank line.
     */
    fun byId(id: String): QuizSkill? = ALL.find { it.id == id }

    /** The skills' playbooks joined into one text, each labeled by id. */
    fun playbook(skills: List<QuizSkill>): String = skills.joinToString("\n\n") {
        "## Skill: ${it.id} (${it.description})\n${it.playbook}"
    }
}
