/*
 * Tests what WorkspaceManager indexes for an opened folder. open writes the given files into a
 * JUnit temporary folder and opens a fresh manager on it. spans reduces the outline to name and
 * line-range pairs. The tests cover Kotlin spans found by brace matching and Python spans found by
 * indentation. They also cover call edges linked by name across files, line windows clipped to the
 * file and capped, and git-ignored files being left out.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WorkspaceIndexTest {
    @TempDir
    lateinit var dir: Path

    private fun open(vararg files: Pair<String, String>): WorkspaceManager {
        for ((path, text) in files) dir.resolve(path).apply { parent.createDirectories() }.writeText(text.trimIndent() + "\n")
        return WorkspaceManager().apply { open(dir) }
    }

    /**
     * Entries are keyed by name, so of two declarations with the same name only the last would be
     * kept.
     */
    private fun WorkspaceManager.spans(path: String) = outline(path).associate { it.name to (it.startLine to it.endLine) }

    @Test
    fun `kotlin declarations end at their matching brace, past braces in strings and comments`() {
        val ws = open(
            "Shop.kt" to """
                class Shop {
                    fun total(items: List<Int>,
                              tax: Int): Int {
                        val note = "} not the end {"
                        // } nor this
                        return items.sum() + tax
                    }
                    fun twice(x: Int) = x * 2
                }
                fun free() {}
                interface Finder {
                    fun find(id: Int): String?
                    fun all(): List<String>
                }
            """,
        )
        assertEquals(
            mapOf("Shop" to (1 to 9), "total" to (2 to 7), "twice" to (8 to 8), "free" to (10 to 10), "Finder" to (11 to 14), "find" to (12 to 12), "all" to (13 to 13)),
            ws.spans("Shop.kt"),
        )
        // Index 1 of the outline is total, after Shop. The label joins its two-line parameter list
        // with a single space.
        val total = ws.node(ws.outline("Shop.kt")[1].id)!!
        assertEquals("total(items: List<Int>, tax: Int)" to "Shop", total.label to total.owner)
    }

    @Test
    fun `python declarations end at the last line indented deeper`() {
        val ws = open(
            "cart.py" to """
                class Cart:
                    def add(self, item):
                        if item:
                            self.items.append(item)

                        return self

                    def clear(self):
                        pass
                def main():
                    return 1
            """,
        )
        assertEquals(mapOf("Cart" to (1 to 9), "add" to (2 to 6), "clear" to (8 to 9), "main" to (10 to 11)), ws.spans("cart.py"))
    }

    @Test
    fun `calls link functions across files by name`() {
        val ws = open(
            "src/Main.kt" to "fun main() {\n    val s = Store()\n    s.save(\"x\")\n}",
            "src/Store.kt" to "class Store {\n    fun save(key: String) {\n        log(key)\n    }\n}",
            "lib/log.kt" to "fun log(text: String) = println(text)",
        )
        // Each file's id is its first callable declaration.
        val id = { path: String -> ws.outline(path).first { it.callable }.id }
        assertEquals(listOf(FlowEdge(id("src/Main.kt"), id("src/Store.kt"), "call", 3)), ws.edges(id("src/Main.kt"), true))
        assertEquals(listOf(FlowEdge(id("src/Store.kt"), id("lib/log.kt"), "call", 3)), ws.edges(id("lib/log.kt"), false))
    }

    @Test
    fun `lines are clipped to the file, cut at the cap, and null past its end`() {
        val ws = open("a.kt" to "a\nb\nc", "long.kt" to (1..500).joinToString("\n"))
        val span = ws.lines("a.kt", 2, 10)!!
        assertEquals(Triple(2, 3, "b\nc"), Triple(span.startLine, span.endLine, span.text))
        // A start past the last line gives null, not an empty span.
        assertNull(ws.lines("a.kt", 4, 5))
        val long = ws.lines("long.kt", 1, 1000)!!
        assertTrue(long.truncated)
        assertEquals(WorkspaceManager.MAX_LINES, long.endLine)
    }

    @Test
    fun `files git ignores and the git folder are not indexed`() {
        // Only inside a git repository is the .gitignore applied. The exit code of git init is not
        // checked.
        ProcessBuilder("git", "init", "-q").directory(dir.toFile()).start().waitFor()
        val ws = open(".gitignore" to "build/\nsecret.kt", "a.kt" to "fun a() {}", "secret.kt" to "fun s() {}", "build/b.kt" to "fun b() {}")
        // index.files lists only a.kt. The tree also shows .gitignore but leaves out the ignored
        // files and the .git folder.
        assertEquals(listOf("a.kt"), ws.index.files)
        assertEquals(listOf(".gitignore", "a.kt"), ws.tree().files)
    }
}
