/*
 * Wraps the chat model the caller supplies, for the code that asks models. AiModels clears the
 * model name in its settings when no ChatModel is given. choosing turns a ModelChoice into a
 * ChosenModel, which ReadingAuthor calls off the caller's thread. ModelJson pulls the first JSON
 * object out of a model's free text reply.
 */
package com.altatix.ai

import com.altatix.client.Json
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The models the library may ask: the caller hands in the [ChatModel]; without one, no model is set. */
class AiModels(settings: AiSettings, private val chat: ChatModel?) {
    /**
     * With chat null the model name is forced to null, so settings.available reads false:
     * AiSettings("x") with no chat becomes AiSettings(null).
     */
    val settings: AiSettings = if (chat == null) settings.copy(model = null) else settings

    fun choosing(choice: ModelChoice): ChosenModel {
        // Both checks throw IllegalStateException; the missing chat model is tested first, so it
        // is the error reported even when a name is set.
        val model = chat ?: error("No chat model was handed in, so no model can be asked.")
        if (choice.model == null) error("No model is set.")
        return ChosenModel(model, choice)
    }
}

/** Which model to use, and whether it should think first. */
data class AiSettings(val model: String?, val thinking: Boolean = false) {
    val available: Boolean get() = model != null
}

data class ModelChoice(val model: String?, val thinking: Boolean)

/** One model, chosen: each call runs off the caller's thread. */
class ChosenModel internal constructor(private val chat: ChatModel, val choice: ModelChoice) {
    /**
     * The blocking ChatModel.chat runs on Dispatchers.IO, so the suspending caller's thread is not
     * held while the model answers.
     */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse =
        withContext(Dispatchers.IO) { chat.chat(request) }
}

object ModelJson {
    /** The first outermost `{...}` of [text] that parses as a JSON object (fences and prose around it dropped), or null. */
    fun objectIn(text: String): String? {
        // Each '{' is tried in turn: closing finds its matching brace, and the span is returned
        // when Jackson reads it as an object. Otherwise the search resumes after that span. For
        // `see {a} then {"k":1}`, the span {a} fails to parse and {"k":1} is returned.
        var start = text.indexOf('{')
        while (start >= 0) {
            // A '{' that is never closed ends the search with null, since no later brace can close
            // either.
            val end = closing(text, start) ?: return null
            val candidate = text.substring(start, end + 1)
            if (runCatching { Json.mapper.readTree(candidate).isObject }.getOrDefault(false)) return candidate
            start = text.indexOf('{', end + 1)
        }
        return null
    }

    /** The index of the brace that closes the one at [start], skipping braces inside strings. */
    private fun closing(text: String, start: Int): Int? {
        // Depth counts from the brace at start. A backslash inside a string skips the next
        // character, so \" does not end the string, and braces inside strings are not counted. The
        // index where depth returns to zero is the result; null when the text ends first.
        var depth = 0
        var inString = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            when {
                inString && c == '\\' -> i++
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return i
            }
            i++
        }
        return null
    }
}
