/*
 * The shapes the quiz side returns: a quiz and its questions, the verdict on one answer, results,
 * reviews, history, scores, statistics, topics, and the progress of a preparation job.
 * QuizPrepareProgress is what a live view reads while a quiz is being made; once it stops running,
 * its quizId names the quiz. The example reads that quiz's questions through their response field,
 * as QuizReviewQuestion holds them, and each answer comes back as a QuizAnswerResponse.
 */
package com.altatix.client.response.quiz

import com.altatix.client.investigator.StageProgress
import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CodeBlock
import com.altatix.codemap.inspect.built.ScopeTopic

/**
 * A made quiz over path, a folder or a single file; tracks default to code, like the example's
 * default track list.
 */
data class QuizResponse(
    val id: String,
    val path: String,
    val folder: Boolean,
    val questions: List<QuizQuestionResponse>,
    val missing: String? = null,
    val fresh: Int = 0,
    val nearest: String? = null,
    val interactionCount: Int = 0,
    val tracks: List<String> = listOf("code"),
)

/**
 * One question: question is the block to show, lead the blocks shown before it, and id what an
 * answer names.
 */
data class QuizQuestionResponse(
    val id: String,
    val kind: String,
    val subject: String,
    val chapter: String,
    val question: Block,
    val again: Boolean,
    val track: String,
    val author: String,
    val lead: List<Block>,
)

/**
 * The verdict on one answer: expected is the key as text items; evidence, result, commit, learn
 * and run are null when absent.
 */
data class QuizAnswerResponse(
    val questionId: String,
    val correct: Boolean,
    val expected: List<String>,
    val explanation: String,
    val chapter: String,
    val subject: String,
    val evidence: CodeBlock?,
    val result: QuizResultResponse?,
    val commit: QuizCommit?,
    val learn: QuizLearn?,
    val run: QuizTestRun?,
)

/**
 * Totals of a quiz: right out of total, with a score, its rank and the missed list.
 */
data class QuizResultResponse(
    val quizId: String,
    val right: Int,
    val total: Int,
    val score: Int,
    val rank: String,
    val missed: List<String>,
)

/**
 * A quiz looked back on: its history entry, the seed, every question with its state, and the
 * result when there is one.
 */
data class QuizReviewResponse(
    val quiz: QuizHistoryItem,
    val seed: Long,
    val questions: List<QuizReviewQuestion>,
    val result: QuizResultResponse?,
)

/**
 * The defaults describe a question with no answer given: not correct, with empty given and key
 * lists.
 */
data class QuizReviewQuestion(
    val response: QuizQuestionResponse,
    val answered: Boolean,
    val correct: Boolean = false,
    val given: List<String> = emptyList(),
    val key: List<String> = emptyList(),
    val explanation: String? = null,
    val evidence: CodeBlock? = null,
    val commit: QuizCommit? = null,
    val learn: QuizLearn? = null,
)

/**
 * One quiz in the history, with its totals, its topics by id and title, and its tracks.
 */
data class QuizHistoryItem(
    val id: String,
    val path: String,
    val folder: Boolean,
    val startedAt: Long,
    val score: Int,
    val rank: String,
    val right: Int,
    val total: Int,
    val finished: Boolean,
    val durationMs: Long,
    val topics: List<String>,
    val topicTitles: List<String>,
    val tracks: List<String>,
)

/**
 * The score of a path; the example prints coverage followed by a percent sign, and next lists file
 * scores.
 */
data class QuizScoreResponse(
    val path: String,
    val score: Int,
    val rank: String,
    val coverage: Int,
    val answered: Int,
    val next: List<QuizFileScore>,
)

/**
 * The standing of one file: mastery, its weight, how many answers it has had, and whether it is
 * stale.
 */
data class QuizFileScore(val path: String, val mastery: Int, val weight: Long, val answered: Int, val stale: Boolean)

data class QuizAreaScore(val name: String, val score: Int, val coverage: Int, val files: Int)

data class QuizKindAccuracy(val kind: String, val answered: Int, val correct: Int)

/**
 * Statistics gathered over all quizzes, with the score, trend lists, per-area and per-kind
 * figures, and the history.
 */
data class QuizStatsResponse(
    val score: QuizScoreResponse,
    val quizzesFinished: Int,
    val answersTotal: Int,
    val accuracy: Int,
    val streak: Int,
    val totalTimeSec: Long,
    val trend: List<Int>,
    val weekly: List<Int>,
    val structure: List<QuizAreaScore>,
    val layers: List<QuizAreaScore>,
    val byKind: List<QuizKindAccuracy>,
    val strongest: List<QuizFileScore>,
    val weakest: List<QuizFileScore>,
    val stale: List<QuizFileScore>,
    val history: List<QuizHistoryItem>,
)

/**
 * Topics on offer, with ScopeTopic nodes and optional text content; every field defaults to empty
 * or null.
 */
data class QuizTopicsResponse(
    val topics: List<QuizTopic> = emptyList(),
    val nodes: List<ScopeTopic> = emptyList(),
    val content: String? = null,
    val planContent: String? = null,
)

data class QuizTopic(
    val id: String,
    val label: String,
    val domain: String,
    val source: String,
    val files: Int,
    val questions: Int,
)

/**
 * Returned when a preparation is started; jobId names the job that QuizPrepareProgress reports on.
 */
data class QuizPrepareStarted(val jobId: String)

/**
 * A snapshot of a preparation: status stays running while it works, stages hold each step's state,
 * and reads hold the tool reads so far. At the end it carries quizId, or a reason when no quiz was
 * made, plus an optional note.
 */
data class QuizPrepareProgress(
    val jobId: String,
    val root: String,
    val status: String,
    val updatedAt: Long,
    val path: String,
    val folder: Boolean,
    val length: Int,
    val tracks: List<String>,
    val stages: List<StageProgress>,
    val reads: List<String> = emptyList(),
    val quizId: String? = null,
    val note: String? = null,
    val reason: String? = null,
)

/**
 * A test run attached to an answer: passed and a one-line summary, with the command, its output
 * and its duration when given.
 */
data class QuizTestRun(
    val passed: Boolean,
    val summary: String,
    val command: String = "",
    val output: String = "",
    val durationMs: Long = 0,
)

/**
 * A commit attached to an answer: sha, author, time, subject and body.
 */
data class QuizCommit(val sha: String, val author: String, val time: Long, val subject: String, val body: String)

/**
 * A link for further learning: a title, its source and its url.
 */
data class QuizLearn(val title: String, val source: String, val url: String)
