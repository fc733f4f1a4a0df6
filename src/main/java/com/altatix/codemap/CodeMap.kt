/*
 * A read-only map of the open folder's files and the calls between them: files by path, links out
 * of and into each file, and functions by id. scoping cuts the map to a folder or a file and
 * returns a new CodeMap, leaving this one unchanged. layerOf puts a file in one of the fixed
 * LAYERS, using the words of its path. prefix writes one summary line per file for the paths
 * asked.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapCallSite

/** The open folder as files and the calls between them, built from the workspace index. */
class CodeMap(
    val files: Map<String, MapFile>,
    val outgoing: Map<String, List<MapLink>>,
    val incoming: Map<String, List<MapLink>>,
    val functions: Map<String, FlowNode>,
) {
    /**
     * The same fixed list every time, in the order ui, api, core, data, util, test, docs.
     */
    fun layers(): List<MapLayer> = LAYERS

    /** The layer of [file], by the words of its path: tests and docs first, then ui, api, data, util, else core. */
    fun layerOf(file: MapFile): String {
        // The test category wins over path words, so a test file under docs/ is still test.
        if (file.category == "test") return "test"
        // The path is split at non-alphanumerics, then at camelCase boundaries, and lowercased:
        // src/ui/UserRepository.kt gives src, ui, user, repository, kt. WORDS is tried in order,
        // so that file is ui even though repository is a data word.
        val words = file.path.split(NON_WORD).flatMap { it.split(CAMEL) }.map { it.lowercase() }.toSet()
        return WORDS.entries.firstOrNull { (_, layer) -> layer.any { it in words } }?.key ?: "core"
    }

    /** The map cut to the files under [at] (all when ""), or to the file [at]. */
    fun scoping(at: String, folder: Boolean): CodeMap {
        // The trailing slash keeps siblings out: at = "app" keeps app/Main.kt but not
        // application/Main.kt.
        val under = if (at.isEmpty()) "" else "$at/"
        val kept = files.filterKeys { if (folder) it.startsWith(under) else it == at }
        // Links are kept only by the file they are keyed on, from for outgoing and to for
        // incoming, so a kept link may name a file outside the scope at its other end.
        return CodeMap(
            kept,
            outgoing.filterKeys { it in kept },
            incoming.filterKeys { it in kept },
            functions.filterValues { it.file in kept },
        )
    }

    /** The map's file paths, sorted; null when it has none. */
    fun paths(): List<String>? = files.keys.sorted().ifEmpty { null }

    /** One line a file of [paths]: its language, its length and the files it calls. */
    fun prefix(paths: List<String>): String = paths.mapNotNull { files[it] }.joinToString("\n") { f ->
        val calls = outgoing[f.path].orEmpty().map { it.to }.sorted()
        // Paths not in the map are skipped, and callee files are sorted: a.kt (kotlin, 40 lines)
        // calls b.kt, c.kt.
        val line = "${f.path} (${f.language}, ${f.lines} lines)"
        if (calls.isEmpty()) line else "$line calls ${calls.joinToString(", ")}"
    }

    private companion object {
        val NON_WORD = Regex("[^A-Za-z0-9]+")
        /**
         * A zero-width split between a lowercase letter or digit and an uppercase letter:
         * parseJson splits into parse and Json, while HTTPServer stays one word.
         */
        val CAMEL = Regex("(?<=[a-z0-9])(?=[A-Z])")

        val LAYERS = listOf(
            MapLayer("ui", "User interface", "what the user sees and works with: views, screens, components."),
            MapLayer("api", "API", "where requests come in: routes, controllers, handlers."),
            MapLayer("core", "Core", "the logic the rest of the code serves."),
            MapLayer("data", "Data", "where things are stored and read back: databases, repositories, stores."),
            MapLayer("util", "Utilities", "small helpers shared across the code."),
            MapLayer("test", "Tests", "code that checks the rest."),
            MapLayer("docs", "Docs", "notes and documentation."),
        )

        /** Path words per layer, in the order they are tried. */
        val WORDS = linkedMapOf(
            "docs" to setOf("docs", "doc", "documentation"),
            "ui" to setOf("ui", "view", "views", "component", "components", "screen", "screens", "page", "pages", "widget", "widgets"),
            "api" to setOf("api", "controller", "controllers", "route", "routes", "router", "handler", "handlers", "endpoint", "endpoints"),
            "data" to setOf("data", "db", "database", "repo", "repository", "repositories", "store", "storage", "dao", "sql"),
            "util" to setOf("util", "utils", "helper", "helpers", "common", "shared"),
        )
    }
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
