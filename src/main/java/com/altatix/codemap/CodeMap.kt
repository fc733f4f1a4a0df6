package com.altatix.codemap

import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapCallSite

/** SKELETON */
class CodeMap(
    val files: Map<String, MapFile>,
    val outgoing: Map<String, List<MapLink>>,
    val incoming: Map<String, List<MapLink>>,
    val functions: Map<String, FlowNode>,
) {
    fun layers(): List<MapLayer> = TODO()
    fun layerOf(file: MapFile): String = TODO()
    fun scoping(at: String, folder: Boolean): CodeMap = TODO()
    fun paths(): List<String>? = TODO()
    fun prefix(paths: List<String>): String = TODO()
}

data class MapLayer(val id: String, val name: String, val description: String)

data class MapFile(
    val path: String,
    val language: String?,
    val category: String,
    val lines: Int,
    val hash: String?,
    val fanIn: Int,
    val module: String,
)

data class MapLink(val from: String, val to: String, val calls: Int, val examples: List<MapCallSite>)

data class SummaryEvidence(val file: String, val startLine: Int, val endLine: Int)
