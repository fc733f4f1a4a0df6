package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** SKELETON */
class AiModels(val settings: AiSettings, private val chat: ChatModel?) {
    fun choosing(choice: ModelChoice): ChosenModel = TODO()
}

data class AiSettings(val model: String?, val thinking: Boolean = false) {
    val available: Boolean get() = model != null
}

data class ModelChoice(val model: String?, val thinking: Boolean)

class ChosenModel internal constructor(private val chat: ChatModel, val choice: ModelChoice) {
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse = TODO()
}

object ModelJson {
    fun objectIn(text: String): String? = TODO()
}
