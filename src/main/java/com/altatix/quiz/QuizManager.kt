/*
 * Declares the operations the quiz feature offers, all suspending. These cover starting,
 * preparing, retaking, reviewing and answering quizzes, plus history, scores and stats per scope.
 * Preparation returns only a start acknowledgement, and its progress is read from the live flow.
 */
package com.altatix.quiz

import com.altatix.client.response.quiz.QuizAnswerResponse
import com.altatix.client.response.quiz.QuizHistoryItem
import com.altatix.client.response.quiz.QuizPrepareProgress
import com.altatix.client.response.quiz.QuizPrepareStarted
import com.altatix.client.response.quiz.QuizResponse
import com.altatix.client.response.quiz.QuizReviewResponse
import com.altatix.client.response.quiz.QuizScoreResponse
import com.altatix.client.response.quiz.QuizStatsResponse
import com.altatix.client.response.quiz.QuizTopicsResponse
import kotlinx.coroutines.flow.StateFlow

interface QuizManager {
    suspend fun start(
        path: String,
        folder: Boolean,
        length: Int,
        seed: Long? = null,
        topics: List<String> = emptyList(),
        tracks: List<String> = emptyList(),
    ): QuizResponse

    suspend fun prepare(
        path: String,
        folder: Boolean,
        length: Int,
        tracks: List<String>,
        topics: List<String> = emptyList(),
    ): QuizPrepareStarted

    /**
     * Holds the latest preparation progress, and its type allows null.
     */
    val live: StateFlow<QuizPrepareProgress?>

    /**
     * Returns a Boolean telling the caller the outcome of the stop request.
     */
    suspend fun stopPreparing(): Boolean

    suspend fun topics(
        path: String,
        folder: Boolean,
    ): QuizTopicsResponse

    suspend fun retake(quizId: String): QuizResponse

    suspend fun quiz(quizId: String): QuizReviewResponse

    suspend fun answer(
        quizId: String,
        questionId: String,
        answer: Answer,
    ): QuizAnswerResponse

    /**
     * Scope is optional here, unlike score and stats, which require one.
     */
    suspend fun results(scope: String? = null): List<QuizHistoryItem>

    suspend fun score(scope: String): QuizScoreResponse

    suspend fun stats(scope: String): QuizStatsResponse
}
