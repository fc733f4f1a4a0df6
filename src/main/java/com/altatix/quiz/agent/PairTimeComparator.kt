package com.altatix.quiz.agent

import com.altatix.git.GitLogEntry

/** Orders pairs by their commit's time, earliest first. */
private class PairTimeComparator : Comparator<Pair<GitLogEntry, *>> {
    /**
     * Only the commit's time is compared. The second element never breaks a tie, so equal times
     * compare as 0.
     */
    override fun compare(
        a: Pair<GitLogEntry, *>,
        b: Pair<GitLogEntry, *>,
    ) = compareValues(a.first.time, b.first.time)
}
