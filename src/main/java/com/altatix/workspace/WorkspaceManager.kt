/*
 * Holds at most one WorkspaceIndex in a volatile field and answers every lookup through it. open
 * builds a new index and only then assigns it, close drops it, and index throws a 404
 * WorkspaceException while nothing is open. A reader therefore sees either the old index or the
 * fully built new one.
 */
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import java.nio.file.Files
import java.nio.file.Path

/** The program's index of the open folder: one folder at a time, indexed when opened. */
class WorkspaceManager : AutoCloseable {
    @Volatile
    private var current: WorkspaceIndex? = null

    /** The open folder. */
    val root: Path? get() = current?.root

    /** The open folder's index; 404 when none is open. */
    val index: WorkspaceIndex get() = current ?: throw WorkspaceException(404, "No folder open")

    /** Indexes [folder] in place of the folder open before. */
    fun open(folder: Path) {
        // The path is made absolute and normalized, so the index root has no '.' or '..' parts.
        val root = folder.toAbsolutePath().normalize()
        // When this check fails, the previous index stays open.
        if (!Files.isDirectory(root)) throw WorkspaceException(404, "$folder is not a folder")
        current = WorkspaceIndex(root)
    }

    fun outline(path: String): List<SymbolResponse> = index.outline(path)

    /** Lines [start]..[end] of a file, clipped to its end and cut at [MAX_LINES]; null when unreadable or [start] is past the end. */
    fun lines(path: String, start: Int, end: Int): CodeSpanResponse? {
        // index is read once, so the whole span comes from one index even if open replaces it
        // during the call.
        val index = index
        val all = index.read(path)?.split('\n')?.map { it.removeSuffix("\r") } ?: return null
        // A trailing newline leaves an empty last part that is not a line: 'a\nb\n' splits into
        // three parts but counts as two lines.
        val count = if (all.last().isEmpty()) all.size - 1 else all.size
        val from = maxOf(start, 1)
        if (from > count) return null
        val to = minOf(maxOf(end, from), count)
        // For example, start 10 and end 2000 in a 900-line file give from 10, to 900 and last 409.
        // truncated is then true because 409 < 900.
        val last = minOf(to, from + MAX_LINES - 1)
        val text = all.subList(from - 1, last).joinToString("\n")
        return CodeSpanResponse(path, from, last, text, index.language(path), last < to)
    }

    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = index.edges(id, outgoing)

    fun node(id: String): FlowNode? = index.node(id)

    fun tree(): WorkspaceTree = WorkspaceTree(index.tree)

    /**
     * Returns false rather than throwing when no folder is open.
     */
    fun isIndexed(path: String): Boolean = current?.language(path) != null

    override fun close() {
        current = null
    }

    companion object {
        /** The most lines one span holds. */
        const val MAX_LINES = 400
    }
}

/** Every file of the open folder that git does not ignore, relative, sorted. */
data class WorkspaceTree(val files: List<String>)
