/*
 * Offers each found topic with a question count: facts are derived once from the sampled in-scope
 * files, each topic keeps the ones its focus holds, and topics with no such facts are dropped
 * before ranking and capping.
 */
package com.altatix.quiz

import com.altatix.client.response.quiz.QuizTopic
import com.altatix.client.response.quiz.QuizTopicsResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.inspect.built.ScopeTopic
import kotlin.random.Random

/** Sample the in-scope files per topic - that bounds which facts the question drafter needs. */
internal suspend fun DefaultQuizManager.topicsResponse(map: CodeMap, at: String, folder: Boolean, found: List<ScopeTopic>): QuizTopicsResponse {
    // Only topics that yield questions are offered.
    val generator = QuestionGenerator(map, workspace, Random(0))
    val inScope = generator.scope(at, folder)
    val inScopePaths = inScope.map { it.path }.toSet()
    // Sorting before take keeps each sample deterministic, and a topic with no in-scope files gets
    // an empty sample.
    val sampleBy = found.associateWith { topic ->
        topic.files.filter { it in inScopePaths }.sorted().take(DefaultQuizManager.TOPIC_FILES)
    }
    val facts = generator.facts(
        inScope.filter { it.path in sampleBy.values.flatten().toSet() },
        sampleBy.values.flatten().toSet(),
    )
    val topics = found.mapNotNull { topic ->
        val inFiles = topic.files.count { it in inScopePaths }
        // The focus uses only this topic's sample, so in-scope files past TOPIC_FILES add no
        // questions.
        val focus = focusOf(listOf(topic), sampleBy.getValue(topic).toSet())
        val questions = facts.count(focus::holds)
        // The ranking that follows puts more questions first, then more in-scope files, then
        // higher source, and uses the label as the final tie-break.
        QuizTopic(topic.topic.id, topic.topic.title, topic.topic.domain, topic.source, inFiles, questions).takeIf { questions > 0 }
    }.sortedWith(compareByDescending<QuizTopic> { it.questions }.thenByDescending { it.files }.thenByDescending { it.source }.thenBy { it.label }).take(DefaultQuizManager.MAX_TOPICS)
    return QuizTopicsResponse(topics = topics)
}
