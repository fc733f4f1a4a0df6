/*
 * One stage of a preparation, as listed in QuizPrepareProgress.stages; a stage starts pending,
 * with no detail.
 */
package com.altatix.client.investigator

data class StageProgress(val id: String, val title: String, val status: String = "pending", val detail: String = "")
