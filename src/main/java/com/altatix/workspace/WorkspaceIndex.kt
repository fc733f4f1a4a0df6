/*
 * Builds a whole-folder index in the constructor. walk lists the files git does not ignore. Files
 * with a known extension get a language and have their text read. The init block then turns each
 * text's declarations into outlines, function nodes and call edges. Property initializers run in
 * declaration order, so tree, known, languages and texts must stay above init, which reads them.
 */
package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.git.GitIgnores
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.readText

/** The plain index of an open folder (declarations by regular expressions), built once when made. */
class WorkspaceIndex(val root: Path) {
    /** Every file git does not ignore, relative to [root] with '/' separators, sorted. */
    internal val tree: List<String> = walk()

    /**
     * A set for the path check in readDisk, which texts already calls during construction, so it
     * must be declared before texts.
     */
    private val known = tree.toSet()

    private val languages: Map<String, String> =
        tree.mapNotNull { path -> LANGUAGES[path.substringAfterLast('.', "")]?.let { path to it } }.toMap()

    /** The source files' texts, read once. */
    private val texts: Map<String, String> =
        languages.keys.mapNotNull { path -> readDisk(path)?.let { path to it } }.toMap()

    private val outlines = HashMap<String, List<SymbolResponse>>()

    private val nodes = LinkedHashMap<String, FlowNode>()

    private val out: Map<String, List<FlowEdge>>

    private val into: Map<String, List<FlowEdge>>

    init {
        val sources = texts.map { (path, text) -> path to Source(text, languages.getValue(path)) }
        val declared = sources.associate { (path, source) ->
            val found = source.declarations()
            outlines[path] = found.map { d ->
                val start = source.line(d.at)
                // An id joins path, name and first line, for example src/A.kt#run@12. Two
                // same-named functions in one file stay apart as long as they start on different
                // lines.
                val id = "$path#${d.name}@$start"
                // The end is at least start, so a one-line declaration spans start..start.
                val end = maxOf(start, source.line(d.end))
                if (d.callable) nodes[id] = FlowNode(id, path, "${d.name}(${d.params})", d.owner ?: "", start, end)
                SymbolResponse(id, d.name, d.callable, start, end)
            }.sortedBy { it.startLine }
            path to found
        }
        // Labels look like name(params), so grouping by the part before '(' collects every
        // function of a name across files and owners.
        val byName = nodes.values.groupBy { it.label.substringBefore('(') }
        val edges = sources.flatMap { (path, source) ->
            val found = declared.getValue(path)
            // These are the offsets where declarations start. A match at one of them is the
            // declaration's own name, not a call.
            val names = found.map { it.at }.toSet()
            // This rebuilds the same id as above, so getValue finds the node made for each
            // callable declaration.
            val callers = found.filter { it.callable }.map { it to nodes.getValue("$path#${it.name}@${source.line(it.at)}") }
            Source.CALL.findAll(source.code).mapNotNull { m ->
                val name = m.groupValues[1]
                val at = m.range.first
                // No edge is made for keywords, for declaration sites, or for names that no
                // function has.
                val targets = byName[name]?.takeIf { name !in Source.KEYWORDS && at !in names } ?: return@mapNotNull null
                // The innermost function around the call makes it.
                val caller = callers.filter { (d, _) -> d.at < at && at <= d.end }.minByOrNull { (d, _) -> d.end - d.at }?.second
                    ?: return@mapNotNull null
                // The same file first (the caller's own class before others), then the one function of that name elsewhere.
                val here = targets.filter { it.file == path }
                // Suppose a call to save comes from Repo.load in a.kt, and a.kt declares save in
                // both Repo and Cache: Repo's save is picked. If a.kt has no save and two files
                // elsewhere do, singleOrNull gives null and the call is dropped.
                val callee = here.firstOrNull { it.owner == caller.owner } ?: here.firstOrNull() ?: targets.singleOrNull()
                callee?.let { FlowEdge(caller.id, it.id, "call", source.line(at)) }
            }.toList()
        }
        // Edges are grouped by caller id here and by callee id below, so edges() answers either
        // direction with one lookup.
        out = edges.groupBy { it.from }
        into = edges.groupBy { it.to }
    }

    /** Indexed source files, relative to [root] with '/' separators, sorted. */
    val files: List<String> = tree.filter { it in languages }

    /** kotlin, java, javascript, jsx, typescript, tsx, python or go; null when not indexed. */
    fun language(path: String): String? = languages[path]

    /** The file's text, null when not indexed or unreadable. */
    fun text(path: String): String? = texts[path]

    /** Declarations of the file. */
    fun outline(path: String): List<SymbolResponse> = outlines[path] ?: emptyList()

    /** Every function of the folder. */
    fun functions(): List<FlowNode> = nodes.values.toList()

    fun node(id: String): FlowNode? = nodes[id]

    /** Call edges of a function, out of it or into it. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = (if (outgoing) out else into)[id] ?: emptyList()

    /** The text of any file of the [tree], null when not one or unreadable. */
    internal fun read(path: String): String? = texts[path] ?: readDisk(path)

    /**
     * Only paths listed by walk are read from disk, and any read error gives null.
     */
    private fun readDisk(path: String): String? =
        if (path in known) runCatching { root.resolve(path).readText() }.getOrNull() else null

    private fun walk(): List<String> {
        val ignores = GitIgnores(root)
        val found = mutableListOf<String>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            // The root itself is never skipped. Below it, .git, node_modules and folders git
            // ignores are not entered.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && (dir.fileName.toString() in SKIPPED || ignores.ignored(dir, true))) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && !ignores.ignored(file, false)) {
                    // The relative path's parts are joined with '/' whatever the platform
                    // separator is.
                    found += root.relativize(file).joinToString("/")
                }
                return FileVisitResult.CONTINUE
            }

            // A file or folder that cannot be visited is left out instead of failing the whole
            // walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return found.sorted()
    }

    companion object {
        private val SKIPPED = setOf(".git", "node_modules")

        private val LANGUAGES = mapOf(
            "kt" to "kotlin", "java" to "java", "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
            "jsx" to "jsx", "ts" to "typescript", "tsx" to "tsx", "py" to "python", "go" to "go",
        )
    }
}
