/*
 * Turns a list of test files into shell commands. Each test is tied to a build by its extension
 * and by the nearest folder holding that build's file. Tests that share a build and folder are
 * grouped, and each group becomes one TestCommand that runs in that folder, with the test paths
 * made relative to it. Tests that no build claims are dropped.
 */
package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** The test commands of the builds people use: Maven, Node, pytest and Go. */
class RunToolchains {
    /** The commands that run [tests] for the project's build; none when no build is known. */
    fun tests(project: ProjectFiles, tests: List<String>): List<TestCommand> {
        // For example, svc/src/FooTest.kt and svc/src/BarTest.kt, with svc/pom.xml present, form
        // one group: MAVEN at svc, whose command names FooTest,BarTest.
        val present = project.files.toSet()
        // One command per build folder, in the order the tests come.
        return tests.mapNotNull { test -> buildOf(test, present)?.let { (build, dir) -> Triple(build, dir, test) } }
            .groupBy({ (build, dir) -> build to dir }, { (_, dir, test) -> if (dir.isEmpty()) test else test.removePrefix("$dir/") })
            .map { (at, files) ->
                val args = at.first.args(files)
                // line joins the args quoted by typed, for people to read, while args stay
                // unquoted; my test.py shows as 'my test.py' and it's as 'it'\''s'.
                TestCommand(args, at.second, args.joinToString(" ", transform = ::typed))
            }
    }

    /** [arg] as typed in a shell: quoted when it has spaces or quotes. */
    private fun typed(arg: String): String =
        if (arg.any { it.isWhitespace() || it in "'\"" }) "'" + arg.replace("'", "'\\''") + "'" else arg

    /** The build of the nearest folder above [test] with a build file for its language, and that folder. */
    private fun buildOf(test: String, present: Set<String>): Pair<Build, String>? {
        // A file with no dot or an unknown extension matches no build, so buildOf returns null.
        val builds = Build.entries.filter { test.substringAfterLast('.', "") in it.extensions }
        var dir = test.substringBeforeLast('/', "")
        while (true) {
            // The test's own folder is tried first, then each parent up to the root, whose files
            // carry no prefix. For example, web/a/x.test.ts with web/package.json present gives
            // NODE at web.
            builds.firstOrNull { build -> build.files.any { (if (dir.isEmpty()) it else "$dir/$it") in present } }?.let { return it to dir }
            if (dir.isEmpty()) break
            dir = dir.substringBeforeLast('/', "")
        }
        // pytest needs no build file: it runs from the root.
        return if (Build.PYTHON in builds) Build.PYTHON to "" else null
    }

    private enum class Build(val files: List<String>, val extensions: Set<String>) {
        MAVEN(listOf("pom.xml"), setOf("java", "kt")),
        NODE(listOf("package.json"), setOf("js", "mjs", "cjs", "jsx", "ts", "mts", "cts", "tsx")),
        PYTHON(listOf("pytest.ini", "pyproject.toml", "setup.cfg", "setup.py", "tox.ini"), setOf("py")),
        /**
         * With go.mod at the root, the tests pkg/a_test.go and b_test.go become the packages ./pkg
         * and ".".
         */
        GO(listOf("go.mod"), setOf("go"));

        /** The command for [tests], relative to the build's folder. */
        fun args(tests: List<String>): List<String> = when (this) {
            // Surefire takes class names; none matching in a module is not a failure.
            MAVEN -> listOf(
                "mvn", "-q", "test",
                "-Dtest=" + tests.map { it.substringAfterLast('/').substringBeforeLast('.') }.distinct().joinToString(","),
                "-DfailIfNoTests=false", "-Dsurefire.failIfNoSpecifiedTests=false",
            )
            NODE -> listOf("node", "--test") + tests
            PYTHON -> listOf("python3", "-m", "pytest", "-q") + tests
            // Go runs packages: every test of the test files' folders.
            GO -> listOf("go", "test") + tests.map { it.substringBeforeLast('/', "").let { d -> if (d.isEmpty()) "." else "./$d" } }.distinct()
        }
    }

    companion object {
        fun default(): RunToolchains = RunToolchains()
    }
}

/** A command: its [args], the folder it runs in relative to the root, and the [line] people read. */
data class TestCommand(val args: List<String>, val cwd: String, val line: String)
