/*
 * Answers whether git ignores a path under root. It asks git once, at construction, for the
 * untracked ignored paths, then looks paths up in that set. Folders that git reports as wholly
 * ignored end in '/', so a path also counts as ignored when one of its parent folders is listed.
 * When git fails, as outside a repository, the set is empty and nothing is ignored.
 */
package com.altatix.git

import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * What git ignores under [root], following its .gitignore files: listed once, then looked up.
 * Outside a repository nothing is ignored.
 */
class GitIgnores(private val root: Path) {
    /** The ignored untracked paths, relative to the root; a wholly ignored folder ends in '/'. */
    private val listed: Set<String> =
        git(root, "ls-files", "--others", "--ignored", "--exclude-standard", "--directory", "-z")
            ?.split('\u0000')?.filter { it.isNotEmpty() }?.toSet().orEmpty()

    /** Whether git ignores [path] (absolute, or relative to the root). */
    fun ignored(path: Path, directory: Boolean): Boolean {
        // With an empty set, whether from git failing or from nothing being ignored, every path is
        // reported as not ignored.
        if (listed.isEmpty()) return false
        // Absolute paths are made relative to the root, with '/' separators on every platform, to
        // match git's output.
        val rel = (if (path.isAbsolute) root.relativize(path) else path).invariantSeparatorsPathString
        // A directory may be listed with its trailing slash, so both forms are tried.
        if (rel in listed || directory && "$rel/" in listed) return true
        // Under a wholly ignored folder.
        var slash = rel.indexOf('/')
        // Each prefix up to a slash is tried: for a/b/c.txt, first a/ and then a/b/.
        while (slash > 0) {
            if (rel.substring(0, slash + 1) in listed) return true
            slash = rel.indexOf('/', slash + 1)
        }
        return false
    }
}
