/*
 * Builds the quiz agent's tool set from a workspace. Each call to the lambda from of() constructs
 * fresh tool instances and keeps those whose name some skill lists, while NONE ignores the skills.
 */
package com.altatix.quiz.agent

import com.altatix.ai.agent.AgentTool
import com.altatix.quiz.agent.skill.QuizSkill
import com.altatix.quiz.agent.tool.EvaluateTool
import com.altatix.quiz.agent.tool.MutationsTool
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindTestsTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.GitShowTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.SearchCodeTool

/** Builds the agent's tools for a workspace, keeping only those the given skills name.
 *  `read_code` is always on. */
fun interface QuizTools {
    fun tools(skills: List<QuizSkill>): List<AgentTool>

    companion object {
        fun of(workspace: WorkspaceManager): QuizTools = QuizTools { skills ->
            val tools = listOf(
                SearchCodeTool(workspace),
                ReadCodeTool(workspace),
                FindReferencesTool(workspace),
                GitHistoryTool { workspace.root },
                FindTestsTool(TestFinder(workspace.index)),
                GitLogTool { workspace.root },
                GitShowTool { workspace.root },
                MutationsTool(workspace),
                EvaluateTool(workspace),
            )
            // Names from all skills are merged into a set, so duplicates collapse and an empty
            // skill list still admits "read_code".
            val wanted = skills.flatMap { it.tools }.toSet() + "read_code"
            // The result keeps the construction order, and a wanted name matching no tool is
            // dropped without error.
            tools.filter { it.name in wanted }
        }

        /** Offers no tools, whatever the skills. */
        val NONE = QuizTools { emptyList() }
    }
}
