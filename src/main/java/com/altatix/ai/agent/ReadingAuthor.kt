package com.altatix.ai.agent

import com.altatix.ai.AiModels

/** SKELETON */
class AuthorRequest(val system: String, val task: String, val rounds: Int, val tools: List<AgentTool>, val playbook: String)

class LoopWording(
    val kind: String,
    val label: String,
    val final: String,
    val intro: (rounds: Int, tools: List<String>, playbook: String) -> String,
)

class ReadingAuthor(private val models: AiModels, private val wording: LoopWording) {
    suspend fun draft(request: AuthorRequest, onText: (String) -> Unit, onRead: (ToolRead) -> Unit): String = TODO()
}
