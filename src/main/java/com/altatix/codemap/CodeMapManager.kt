package com.altatix.codemap

import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.workspace.WorkspaceManager
import java.io.File

/** SKELETON */
class CodeMapManager(private val workspace: WorkspaceManager) {
    fun current(): CodeMap = TODO()
    fun topics(at: String, folder: Boolean): List<ScopeTopic> = TODO()
    fun planFile(at: String, folder: Boolean): File? = TODO()
}
