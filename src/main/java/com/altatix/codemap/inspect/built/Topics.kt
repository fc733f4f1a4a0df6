package com.altatix.codemap.inspect.built

import com.altatix.codemap.SummaryEvidence

/** SKELETON */
data class Topic(val id: String, val title: String, val domain: String)

data class ScopeTopic(val topic: Topic, val source: String, val files: List<String>, val places: List<SummaryEvidence>)

object Topics {
    fun of(id: String): Topic? = TODO()
}
