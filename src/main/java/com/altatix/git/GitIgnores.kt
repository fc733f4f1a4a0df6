package com.altatix.git

import java.nio.file.Path

/** SKELETON */
class GitIgnores(private val root: Path) {
    /** Whether git ignores [path] (absolute, or relative to the root). */
    fun ignored(path: Path, directory: Boolean): Boolean = TODO()
}
