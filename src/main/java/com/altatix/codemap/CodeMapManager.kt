/*
 * Builds and caches the CodeMap of the open folder from the workspace index. It also answers two
 * questions about a scope: which built-in topics appear in its code, and where its plan file is.
 * current rebuilds only when the workspace hands out a different index object, compared by
 * identity, and is synchronized so concurrent callers share one build. build joins functions,
 * their cross-file calls and the file texts into files with line counts, hashes and fan-in.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapCallSite
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.codemap.inspect.built.Topics
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceIndex
import com.altatix.workspace.WorkspaceManager
import java.io.File
import java.security.MessageDigest

/** The [CodeMap] of the open folder, built from its index once per opening. */
class CodeMapManager(private val workspace: WorkspaceManager) {
    /**
     * The index the map was built from, kept with the map so that a changed index is noticed by
     * identity.
     */
    private var built: Pair<WorkspaceIndex, CodeMap>? = null

    @Synchronized
    fun current(): CodeMap {
        val index = workspace.index
        // === compares identity, so an equal but new index object still causes a rebuild.
        built?.takeIf { it.first === index }?.let { return it.second }
        return build(index).also { built = index to it }
    }

    /** The built-in topics found in the scope's code files, each with the lines that match it. */
    fun topics(at: String, folder: Boolean): List<ScopeTopic> {
        val index = workspace.index
        // Only files in the code category are searched, not tests; they are sorted, so places come
        // in path order.
        val code = current().scoping(at, folder).files.values.filter { it.category == "code" }.map { it.path }.sorted()
        val lines = code.associateWith { index.text(it)?.lines().orEmpty() }
        // A topic with no matching line is dropped. Each match is a single line, numbered from 1,
        // so startLine equals endLine.
        return Topics.all.mapNotNull { (topic, pattern) ->
            val places = code.flatMap { path ->
                lines.getValue(path).withIndex()
                    .filter { pattern.containsMatchIn(it.value) }
                    .map { SummaryEvidence(path, it.index + 1, it.index + 1) }
            }
            // files lists each path once, even when it has many matching lines.
            if (places.isEmpty()) null else ScopeTopic(topic, "built-in", places.map { it.file }.distinct(), places)
        }
    }

    /** The scope's plan notes: [PLAN] in the scope folder, or at the root for a file; null when there is none. */
    fun planFile(at: String, folder: Boolean): File? {
        val root = workspace.root ?: return null
        // A folder scope looks in that folder, and a file scope only at the root, whatever folder
        // the file is in. The result is null without a root or when the path is not a regular
        // file.
        return (if (folder) root.resolve(at) else root).resolve(PLAN).toFile().takeIf { it.isFile }
    }

    private fun build(index: WorkspaceIndex): CodeMap {
        // Functions are keyed by id so that edge targets can be looked up.
        val functions = index.functions().associateBy { it.id }
        // Calls between two files, each with the file it goes to.
        val sites = functions.values.flatMap { caller ->
            index.edges(caller.id, true).mapNotNull { edge ->
                val callee = functions[edge.to]?.takeIf { it.file != caller.file } ?: return@mapNotNull null
                // Only calls to a known function in another file are kept; calls within one file
                // and calls to unknown ids are dropped.
                MapCallSite(caller.file, edge.line, caller.named(), callee.named()) to callee.file
            }
        }
        // Sites are grouped by caller file and callee file: three calls from a.kt into b.kt make
        // one MapLink with calls = 3 and its sites sorted by line.
        val links = sites.groupBy({ (site, to) -> site.file to to }, { it.first })
            .map { (ends, calls) -> MapLink(ends.first, ends.second, calls.size, calls.sortedBy { it.line }) }
        val outgoing = links.groupBy { it.from }
        val incoming = links.groupBy { it.to }
        // Every indexed path gets an entry, even one with no calls in or out; a path with no text
        // counts as empty.
        val files = index.files.associateWith { path ->
            val text = index.text(path) ?: ""
            // Lines are the newline count, plus one for an unterminated last line: "a\nb" and
            // "a\nb\n" both give 2, and empty text gives 0. The hash is the lowercase hex SHA-256
            // of the UTF-8 text. Fan-in counts linking files, not calls. The module is the first
            // path segment, or empty for a top-level file.
            MapFile(
                path,
                index.language(path),
                if (TestFinder.isTest(path)) "test" else "code",
                if (text.isEmpty()) 0 else text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1,
                MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) },
                incoming[path]?.size ?: 0,
                path.substringBefore('/', ""),
            )
        }
        // functions is the full map by id, the same one the links were built from.
        return CodeMap(files, outgoing, incoming, functions)
    }

    /** `Owner.name()`, or `name()` without an owner. */
    private fun FlowNode.named(): String =
        (if (owner.isEmpty()) "" else "$owner.") + label.substringBefore('(') + "()"

    private companion object {
        /**
         * The plan file name that planFile looks for.
         */
        const val PLAN = "QUIZ_PLAN.md"
    }
}
