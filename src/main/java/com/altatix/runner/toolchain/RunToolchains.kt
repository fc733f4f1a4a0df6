package com.altatix.runner.toolchain

import com.altatix.projectmodel.ProjectFiles

/** SKELETON */
class RunToolchains {
    /** The commands that run [tests] for the project's build; none when no build is known. */
    fun tests(project: ProjectFiles, tests: List<String>): List<TestCommand> = TODO()

    companion object {
        fun default(): RunToolchains = RunToolchains()
    }
}

/** A command: its [args], the folder it runs in relative to the root, and the [line] people read. */
data class TestCommand(val args: List<String>, val cwd: String, val line: String)
