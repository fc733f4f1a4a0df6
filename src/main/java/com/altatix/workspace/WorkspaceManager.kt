package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import java.nio.file.Path

/** SKELETON: the program's index of the open folder. */
class WorkspaceManager : AutoCloseable {
    /** The open folder. */
    val root: Path? get() = TODO()

    /** The open folder's index; 404 when none is open. */
    val index: WorkspaceIndex get() = TODO()

    fun open(folder: Path): Unit = TODO()

    fun outline(path: String): List<SymbolResponse> = TODO()

    fun lines(path: String, start: Int, end: Int): CodeSpanResponse? = TODO()

    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = TODO()

    fun node(id: String): FlowNode? = TODO()

    fun tree(): WorkspaceTree = TODO()

    fun isIndexed(path: String): Boolean = TODO()

    override fun close(): Unit = TODO()
}

/** Every file of the open folder that git does not ignore, relative, sorted. */
data class WorkspaceTree(val files: List<String>)
