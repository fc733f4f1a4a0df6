package com.altatix.projectmodel

import java.nio.file.Path

/** A project's root and its files, relative to it. */
data class ProjectFiles(val root: Path, val files: List<String>)
