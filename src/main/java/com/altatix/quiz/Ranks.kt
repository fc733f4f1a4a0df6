package com.altatix.quiz

/** Fixed score bands that decide a rank. */
object Ranks {
    /**
     * Bands are checked highest first: 85 gives Kage, 64 Chūnin, negatives Genin.
     */
    fun of(score: Int): String = when {
        score >= 85 -> "Kage"
        score >= 65 -> "Jōnin"
        score >= 40 -> "Chūnin"
        else        -> "Genin"
    }
}
