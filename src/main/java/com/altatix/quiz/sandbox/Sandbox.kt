package com.altatix.quiz.sandbox

import com.altatix.git.GitIgnores
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the configured tests against the working tree plus a model's changes, in a throwaway copy, so
 * the real source is never touched.
 *
 * The first run copies every file that git does not ignore, leaving `.git` out. It stops once it
 * passes [maxFiles] or [maxBytes]. Later runs update only changed files and remove files deleted from
 * the working tree.
 *
 * Heavy folders stored directly in the working tree, for example `node_modules`, are linked rather
 * than copied.
 */
class Sandbox(
    private val dir: Path,
    private val runner: TestRunner,
    internal val maxFiles: Int = MAX_FILES,
    internal val maxBytes: Long = MAX_BYTES,
) {
    /** One run at a time: copies and edits are shared on disk. */
    private val lock = Mutex()

    /**
     * `changes` replaces the contents of one repo-relative path each. The original contents, or their
     * absence, are restored afterward.
     */
    suspend fun run(source: Path, tests: List<String>, changes: Map<String, String> = emptyMap()): TestOutcome? = lock.withLock {
        // The folder name comes from the hash of the absolute source path, so each run for one
        // source reuses the same copy and syncs only what changed.
        val copy = dir.resolve(Integer.toHexString(source.toAbsolutePath().normalize().toString().hashCode()))
        val files = runInterruptible(Dispatchers.IO) { sync(source, copy) }
        // Each original is read before it is overwritten. A null value marks a file that did not
        // exist, and the restore step deletes it. The writes are inside the try, so a later entry
        // that fails still has the earlier ones restored.
        val saved = LinkedHashMap<String, String?>()
        try {
            runInterruptible(Dispatchers.IO) {
                changes.forEach { (path, text) ->
                    val file = copy.inside(path)
                    saved[path] = if (Files.isRegularFile(file)) Files.readString(file) else null
                    Files.createDirectories(file.parent)
                    Files.writeString(file, text)
                }
            }
            // New paths created by `changes` are added to the file list as well.
            runner.run(copy, (files + changes.keys).distinct(), tests)
        } finally {
            runInterruptible(Dispatchers.IO) {
                saved.forEach { (path, text) ->
                    val file = copy.inside(path)
                    if (text == null) Files.deleteIfExists(file) else Files.writeString(file, text)
                }
            }
        }
    }

    /**
     * Resolves a model-provided path while requiring it to stay inside the sandbox. A path through a
     * link, such as a linked dependency folder, would reach the source tree, so it is outside too.
     */
    private fun Path.inside(path: String): Path =
        resolve(path).normalize().also {
            require(it.startsWith(this) && path.isNotBlank() && generateSequence(it, Path::getParent).takeWhile { p -> p != this }.none(Files::isSymbolicLink)) { "Outside the sandbox: $path" }
        }

    /** Copies the non-ignored files that changed, removes vanished files, and returns the paths of all non-ignored files. */
    internal fun sync(source: Path, copy: Path): List<String> {
        val root = source.toRealPath()
        val ignores = GitIgnores(root)
        val wanted = LinkedHashMap<String, Path>()
        // Linked folders stay outside the manifest, so stale-file removal never touches them.
        val linked = mutableListOf<String>()
        var bytes = 0L
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (d == root) return FileVisitResult.CONTINUE
                val name = d.fileName.toString()
                if (name == ".git") return FileVisitResult.SKIP_SUBTREE
                // Matched by name at any depth and before the ignore check, so a gitignored
                // `node_modules` is still linked.
                if (name in LINKED) {
                    linked += root.relativize(d).toString()
                    return FileVisitResult.SKIP_SUBTREE
                }
                return if (ignores.ignored(d, directory = true)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
            }

            override fun visitFile(f: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The walk does not follow links, so a symlinked file is not a regular file here
                // and is never copied.
                if (attrs.isRegularFile && !ignores.ignored(f, directory = false)) {
                    wanted[root.relativize(f).toString()] = f
                    bytes += attrs.size()
                    // The limits are checked as each file is counted, and copying starts only
                    // after the walk, so an oversized tree throws before the copy is touched.
                    if (wanted.size > maxFiles || bytes > maxBytes) {
                        throw TooLarge(
                            "The folder has more than $maxFiles files or ${maxBytes / 1_000_000} MB to copy: its tests are not run in a sandbox."
                        )
                    }
                }
                return FileVisitResult.CONTINUE
            }
        })
        Files.createDirectories(copy)
        val manifest = copy.resolve(MANIFEST)
        // With no manifest, as on the first sync, nothing is removed.
        val before = if (Files.isRegularFile(manifest)) Files.readAllLines(manifest).toSet() else emptySet()
        wanted.forEach { (path, from) ->
            val to = copy.resolve(path)
            // COPY_ATTRIBUTES keeps the source's modification time, so unchanged files match on
            // the next sync. Files that were edited and then restored get a new time and are
            // copied again.
            val same = Files.isRegularFile(to) && Files.size(to) == Files.size(from) && Files.getLastModifiedTime(to) == Files.getLastModifiedTime(from)
            if (!same) {
                Files.createDirectories(to.parent)
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
        // Files gone from the working tree since the last sync.
        (before - wanted.keys).forEach { Files.deleteIfExists(copy.resolve(it)) }
        // Existing entries, links or not, are left as they are.
        linked.forEach { link ->
            val at = copy.resolve(link)
            // NOFOLLOW_LINKS counts a dangling link as present, so it is not recreated.
            if (!Files.exists(at, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(at.parent)
                Files.createSymbolicLink(at, root.resolve(link))
            }
        }
        // Written last, so a failed copy keeps the previous manifest.
        Files.write(manifest, wanted.keys)
        return wanted.keys.toList()
    }

    class TooLarge(message: String) : RuntimeException(message)

    companion object {
        // The whole tree is copied, so its size is bounded here.
        const val MAX_FILES = 40_000
        const val MAX_BYTES = 1_500_000_000L
        private const val MANIFEST = ".quiz-sandbox-files"

        // Dependency folders, linked into the copy rather than copied.
        val LINKED = setOf("node_modules", ".venv", "venv", "vendor", ".pnpm-store")
    }
}
