package com.altatix.quiz.agent

import com.altatix.git.GitLogEntry

/** Orders commits by time, earliest first. */
private class EntryTimeComparator : Comparator<GitLogEntry> {
    /**
     * Equal times compare as 0, so a stable sort keeps such commits in their incoming order.
     */
    override fun compare(
        a: GitLogEntry,
        b: GitLogEntry,
    ) = compareValues(a.time, b.time)
}
