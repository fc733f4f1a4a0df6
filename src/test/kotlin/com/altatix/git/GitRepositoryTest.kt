/*
 * Exercises GitRepository, GitIgnores and the git tools against real repositories made by running
 * the git command line in a temporary folder. history() makes three commits with fixed author and
 * committer times, so subjects, authors and times can be asserted exactly even though the shas
 * differ on every run. The second temporary folder never becomes a repository and stands for a
 * folder outside git. Each tool takes a lambda that gives the open folder, and a lambda returning
 * null models having no folder open.
 */
package com.altatix.git

import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.GitShowTool
import com.altatix.workspace.tool.ToolRefusal
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class GitRepositoryTest {
    @TempDir
    lateinit var dir: Path

    @TempDir
    lateinit var plain: Path

    /** Commits the working tree as [author] at [time] (epoch seconds). */
    private fun commit(author: String, time: Long, vararg message: String) {
        // Staging with -A picks up new and changed files alike, so commit needs no list of paths.
        run("add", "-A")
        // Each message becomes its own -m pair, and git turns the second one into the body;
        // passing the identity with -c means no global git config is needed.
        run("-c", "user.name=$author", "-c", "user.email=$author@example.com", "commit", "-q",
            *message.flatMap { listOf("-m", it) }.toTypedArray(), env = "@$time +0000")
    }

    private fun run(vararg args: String, env: String? = null) {
        // -C runs every command in dir without changing the test's working directory, and merging
        // stderr puts git's full output into any failure message.
        val pb = ProcessBuilder(listOf("git", "-C", dir.toString()) + args).redirectErrorStream(true)
        // Both dates are set in git's "@seconds +zone" form, so author and committer times come
        // out identical and fixed.
        env?.let { pb.environment() += mapOf("GIT_AUTHOR_DATE" to it, "GIT_COMMITTER_DATE" to it) }
        val p = pb.start()
        // The output is read in full before waitFor, so the process cannot stall on a full pipe.
        val out = p.inputStream.readAllBytes().decodeToString()
        assertEquals(0, p.waitFor(), out)
    }

    /** Three commits: Ann adds two files, Bob changes both (with a body), Ann changes one line of a. */
    private fun history() {
        run("init", "-q")
        Files.createDirectories(dir.resolve("src"))
        dir.resolve("src/a.kt").writeText("1\n2\n3\n4\n")
        dir.resolve("src/b.kt").writeText("b\n")
        commit("Ann", 1_700_000_000, "Add a and b")
        dir.resolve("src/a.kt").writeText("1\nbob\nbob\n4\n")
        dir.resolve("src/b.kt").writeText("b2\n")
        commit("Bob", 1_700_086_400, "Change both", "Because a and b go together.")
        dir.resolve("src/a.kt").writeText("1\nbob\nbob\nann\n")
        commit("Ann", 1_700_172_800, "Fix the end")
    }

    @Test
    fun `commits come newest first with authors, times, bodies and files`() {
        history()
        val log = GitRepository.shared(dir)!!.use { it.commits("src/a.kt", 10) }
        assertEquals(listOf("Fix the end", "Change both", "Add a and b"), log.map { it.subject })
        assertEquals(listOf("Ann", "Bob", "Ann"), log.map { it.author })
        // The epoch seconds given to the commits come back as milliseconds, so 1_700_086_400
        // becomes 1_700_086_400_000.
        assertEquals(listOf(1_700_172_800_000, 1_700_086_400_000, 1_700_000_000_000), log.map { it.time })
        assertEquals("Because a and b go together.", log[1].body)
        assertEquals("", log[0].body)
        // The files list covers the whole commit, not only the path that was asked for.
        assertEquals(listOf("src/a.kt", "src/b.kt"), log[1].files)
        assertTrue(log.all { it.sha.length == 40 })

        // Opened on the subfolder, paths are relative to it.
        val sub = GitRepository.shared(dir.resolve("src"))!!.use { it.commits("", 10) }
        assertEquals(listOf("a.kt", "b.kt"), sub[1].files)
        // A folder outside any repository gives null instead of a repository.
        assertNull(GitRepository.shared(plain))
    }

    @Test
    fun `blame groups the asked lines by commit`() {
        history()
        // The new fifth line is never committed, so blame has no commit for it.
        dir.resolve("src/a.kt").writeText("1\nbob\nbob\nann\nnew\n")
        val blame = GitRepository.shared(dir)!!.use { it.blame("src/a.kt", 2, 99) }!!
        assertEquals(listOf("Change both", "Fix the end", ""), blame.map { it.subject })
        assertEquals(listOf(listOf(2, 3), listOf(4), listOf(5)), blame.map { it.lines })
        assertEquals("Because a and b go together.", blame[0].body)
        assertEquals(1_700_086_400_000, blame[0].time)
        assertEquals("Bob", blame[0].author)
        assertNull(blame[2].sha)
        assertNull(blame[2].author)
    }

    @Test
    fun `ignores follow the gitignore files`() {
        run("init", "-q")
        dir.resolve(".gitignore").writeText("build/\n*.log\n")
        Files.createDirectories(dir.resolve("build/out"))
        Files.createDirectories(dir.resolve("src"))
        dir.resolve("src/.gitignore").writeText("secret.txt\n")
        listOf("build/out/x.class", "src/a.log", "src/secret.txt", "src/a.kt").forEach { dir.resolve(it).writeText("x") }
        val ignores = GitIgnores(dir)
        // A pattern with a trailing slash such as build/ is checked here as a directory.
        assertTrue(ignores.ignored(dir.resolve("build"), directory = true))
        assertTrue(ignores.ignored(dir.resolve("build/out/x.class"), directory = false))
        // A relative path is matched as well, through the *.log pattern of the root .gitignore.
        assertTrue(ignores.ignored(Path.of("src/a.log"), directory = false))
        // The nested src/.gitignore applies to the files of its own folder.
        assertTrue(ignores.ignored(dir.resolve("src/secret.txt"), directory = false))
        assertFalse(ignores.ignored(dir.resolve("src/a.kt"), directory = false))
        assertFalse(ignores.ignored(dir.resolve("src"), directory = true))
    }

    @Test
    fun `tools read the history and refuse in words`() = runBlocking {
        history()
        // The log has one line per commit, newest first, so the middle line belongs to the second
        // commit, and its first 8 characters serve as a short sha.
        val log = GitLogTool { dir }.run("""{"path":"src/a.kt"}""").text
        assertEquals(3, log.lines().size)
        assertTrue(log.lines()[1].endsWith("2023-11-15 Bob: Change both"), log)
        val sha = log.lines()[1].take(8)
        val show = GitShowTool { dir }.run("""{"sha":"$sha","path":"src/b.kt"}""").text
        // Limiting show to b.kt keeps a.kt out of the output while the commit body and the +b2
        // diff line stay in.
        assertTrue("Because a and b go together." in show && "+b2" in show && "a.kt" !in show, show)
        val history = GitHistoryTool { dir }.run("""{"path":"src/a.kt","startLine":2}""").text
        assertTrue("$sha Bob 2023-11-15: Change both — lines 2–3" in history, history)

        // Turns a ToolRefusal into its message and a normal return into null, so each refusal's
        // exact wording can be compared.
        suspend fun refused(block: suspend () -> Unit): String? =
            try {
                block()
                null
            } catch (e: ToolRefusal) {
                e.message
            }
        assertEquals("The repository has no commit abcdef12.", refused { GitShowTool { dir }.run("""{"sha":"abcdef12"}""") })
        assertEquals("$sha does not change nope.kt.", refused { GitShowTool { dir }.run("""{"sha":"$sha","path":"nope.kt"}""") })
        assertEquals("nope.kt is not in the open folder or its history.", refused { GitLogTool { dir }.run("""{"path":"nope.kt"}""") })
        assertEquals("nope.kt is not a file of the open folder.", refused { GitHistoryTool { dir }.run("""{"path":"nope.kt"}""") })
        assertEquals("No folder is open.", refused { GitLogTool { null }.run("""{"path":"a.kt"}""") })
        Unit
    }
}
