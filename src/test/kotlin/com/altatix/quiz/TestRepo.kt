/*
 * Builds a real git repository under root by running the git command, with author, email and both
 * dates set through the environment. Each commit thus depends only on what the test passes. commit
 * writes files, stages everything and commits, running git init on the first call only. cart lays
 * down six commits over four authors, and the quiz tests cite their shas and blamed lines. stored
 * opens the quiz database in a data folder and returns one quiz's questions.
 */
package com.altatix.quiz

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A folder the tests write files into and make commits in, with set authors and days. */
class TestRepo(val root: Path) {
    init {
        root.createDirectories()
    }

    /**
     * day is formatted with two digits into a fixed month, so day 5 becomes "05". Every commit
     * lands at the same hour of its day.
     */
    fun git(vararg args: String, author: String = "Ann", day: Int = 1): String {
        val process = ProcessBuilder(listOf("git", *args)).directory(root.toFile()).redirectErrorStream(true).apply {
            val date = "2024-01-%02dT10:00:00Z".format(day)
            // Author and committer are both set. The commit's identity and time therefore never
            // come from the machine's git settings or clock.
            environment() += mapOf(
                "GIT_AUTHOR_NAME" to author, "GIT_AUTHOR_EMAIL" to "$author@example.com", "GIT_AUTHOR_DATE" to date,
                "GIT_COMMITTER_NAME" to author, "GIT_COMMITTER_EMAIL" to "$author@example.com", "GIT_COMMITTER_DATE" to date,
            )
        }.start()
        // All output is read before waitFor, so a chatty command cannot block on a full pipe.
        // Because stderr is merged, a failing command throws IllegalStateException carrying git's
        // own message.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out
    }

    /**
     * Each text gets a trailing newline, and missing parent folders are created.
     */
    fun write(files: Map<String, String>) =
        files.forEach { (path, text) -> root.resolve(path).also { it.parent.createDirectories() }.writeText(text + "\n") }

    fun commit(author: String, day: Int, message: String, files: Map<String, String>) {
        if (!root.resolve(".git").toFile().exists()) git("init", "-q")
        write(files)
        // Staging with -A also records files deleted since the last commit.
        git("add", "-A")
        git("commit", "-q", "-m", message, author = author, day = day)
    }

    /** The sha git blames for a line of a file. */
    fun blamed(file: String, line: Int): String = git("blame", "--root", "-l", "-s", "-L", "$line,$line", file).substringBefore(' ')

    /** A cart whose history has four authors, a commit with a body, two files changed together, and a fix. */
    fun cart() {
        // src/Cart.kt changes on days 1 to 4 and src/Price.kt on days 1 to 3, together with Cart
        // on days 1 to 3. src/Util.kt and src/Text.kt get one commit each.
        commit("Ann", 1, "Add the cart", mapOf(
            "src/Cart.kt" to "fun total(items: List<Int>): Int {\n    var sum = 0\n    for (i in items) sum += i\n    return sum\n}",
            "src/Price.kt" to "fun price(n: Int): Int {\n    return n * 10\n}",
        ))
        commit("Bob", 2, "Apply discounts once\n\nDiscounts were applied twice. The cart now applies them once.", mapOf(
            "src/Cart.kt" to "fun total(items: List<Int>): Int {\n    var sum = 0\n    for (i in items) sum += price(i)\n    return sum\n}",
            "src/Price.kt" to "fun price(n: Int): Int {\n    return n * 9\n}",
        ))
        commit("Bob", 3, "Round prices to cents", mapOf(
            "src/Cart.kt" to "fun total(items: List<Int>): Int {\n    var sum = 0\n    for (i in items) sum += price(i)\n    return sum / 10 * 10\n}",
            "src/Price.kt" to "fun price(n: Int): Int {\n    return n * 9 / 10 * 10\n}",
        ))
        commit("Bob", 4, "Fix crash on an empty cart", mapOf(
            "src/Cart.kt" to "fun total(items: List<Int>): Int {\n    if (items.isEmpty()) return 0\n    var sum = 0\n    for (i in items) sum += price(i)\n    return sum / 10 * 10\n}",
        ))
        commit("Cy", 5, "Add clamp", mapOf("src/Util.kt" to "fun clamp(n: Int): Int {\n    return if (n < 0) 0 else n\n}"))
        commit("Dee", 6, "Add labels", mapOf("src/Text.kt" to "fun label(n: Int): String {\n    return \"n=\" + n\n}"))
    }
}

/** The questions of a quiz as stored in the data folder [data], with their keys. */
fun stored(data: Path, quizId: String): List<Question> =
    QuizStore(SqliteDatabase.open(data.resolve("quiz.db"), QuizSchema.schema)).use { it.quiz(quizId)!!.questions }
