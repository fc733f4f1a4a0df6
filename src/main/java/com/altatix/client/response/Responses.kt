/*
 * Data classes for code structure: a file's outline, a clipped span of its lines, functions and
 * edges of a flow graph, and call sites. CodeMapManager looks up FlowNode ids to join calls into
 * MapCallSite entries, which it groups into links between files.
 */
package com.altatix.client.response

/** A declaration of a file's outline; the id matches the [FlowNode] id of a function. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val callable: Boolean,
    val startLine: Int,
    val endLine: Int,
)

/** Lines of a file, clipped to its end; [truncated] when cut at a length cap. */
data class CodeSpanResponse(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val language: String?,
    val truncated: Boolean = false,
)

/** A function: [label] is `name(params)`, [owner] the enclosing class or "". */
data class FlowNode(
    val id: String,
    val file: String,
    val label: String,
    val owner: String,
    val startLine: Int,
    val endLine: Int,
)

/**
 * from and to hold node ids; type and line travel with them as given.
 */
data class FlowEdge(val from: String, val to: String, val type: String, val line: Int)

/** One call from [caller] to [callee] (both in `Owner.name()` form) at [file]:[line]. */
data class MapCallSite(val file: String, val line: Int, val caller: String, val callee: String)

/**
 * A name with its value as text, as WalkEvalRequest carries its inputs.
 */
data class NamedValue(val name: String, val value: String)
