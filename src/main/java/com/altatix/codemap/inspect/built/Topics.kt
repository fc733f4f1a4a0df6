/*
 * The fixed catalogue of quiz topics, each paired with a regular expression that
 * CodeMapManager.topics runs over single source lines; a topic is found in a scope when any code
 * line matches. of looks a topic up by id, or gives null for an unknown id.
 */
package com.altatix.codemap.inspect.built

import com.altatix.codemap.SummaryEvidence

/** A theme a quiz can be about. */
data class Topic(val id: String, val title: String, val domain: String)

/** A topic found in a scope: the [files] it is found in and the [places] (lines) it shows at. */
data class ScopeTopic(val topic: Topic, val source: String, val files: List<String>, val places: List<SummaryEvidence>)

/** The built-in catalogue of topics, each found in code by its own pattern over single lines. */
object Topics {
    /**
     * The list order is the order topics are reported in. Matching is per line with
     * containsMatchIn, so a construct split over lines is not found. Validation's require is not
     * followed by a quote, so require('fs') does not count, and concurrency also matches a call
     * such as go worker(.
     */
    internal val all: List<Pair<Topic, Regex>> = listOf(
        topic("error-handling", "Error handling", "reliability", """\b(try|catch|except|raise|throw|finally|panic|recover)\b"""),
        topic(
            "concurrency", "Concurrency", "runtime",
            """\b(suspend|launch|async|await|withContext|Thread|synchronized|Mutex|Lock|Executor\w*|Promise|threading|asyncio|goroutine|chan)\b|\bgo\s+\w+\(""",
        ),
        topic("persistence", "Persistence", "data", """(?i)\b(sql\w*|jdbc|insert\s+into|delete\s+from|transaction|rollback)\b|\bSELECT\b"""),
        topic("http", "HTTP", "network", """(?i)\b(http\w*|request|response|route|router|endpoint)\b|\bfetch\("""),
        topic("validation", "Validation", "correctness", """\b(require(?!\s*\(\s*['"`])|requireNotNull|check|checkNotNull|validate\w*|isValid\w*)\s*\(|\bassert\b"""),
        topic("caching", "Caching", "performance", """(?i)cach(e|ing)|memoi[sz]|lru_cache"""),
        topic("parsing", "Parsing", "data", """(?i)\bparse\w*|\b(Regex|RegExp|Pattern\.compile)\b|\bre\.(compile|match|search|sub)\b"""),
        topic("config", "Configuration", "setup", """(?i)\b(getenv|environ|process\.env|getProperty|config\w*|settings?)\b"""),
    )

    /**
     * The first entry with that id wins.
     */
    fun of(id: String): Topic? = all.firstOrNull { it.first.id == id }?.first

    /**
     * Each pattern is compiled once, when Topics is first used.
     */
    private fun topic(id: String, title: String, domain: String, pattern: String) = Topic(id, title, domain) to Regex(pattern)
}
