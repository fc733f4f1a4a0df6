package com.altatix.workspace

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import java.nio.file.Path

/** SKELETON: the plain index of an open folder (declarations by regular expressions). */
class WorkspaceIndex(val root: Path) {
    /** Indexed source files, relative to [root] with '/' separators, sorted. */
    val files: List<String> get() = TODO()

    /** kotlin, java, javascript, jsx, typescript, tsx, python or go; null when not indexed. */
    fun language(path: String): String? = TODO()

    /** The file's text, null when not indexed or unreadable. */
    fun text(path: String): String? = TODO()

    /** Declarations of the file. */
    fun outline(path: String): List<SymbolResponse> = TODO()

    /** Every function of the folder. */
    fun functions(): List<FlowNode> = TODO()

    fun node(id: String): FlowNode? = TODO()

    /** Call edges of a function, out of it or into it. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = TODO()
}
