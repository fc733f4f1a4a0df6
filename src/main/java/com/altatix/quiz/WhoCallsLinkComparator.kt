/*
 * Sorts MapLink values ascending by caller rather than by target.
 */
package com.altatix.quiz

import com.altatix.codemap.MapLink

import kotlin.comparisons.compareValues

/**
 * Orders MapLinks by caller (link.from).
 */
class WhoCallsLinkComparator : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        // Links from the same caller tie at 0, so a stable sort keeps their input order.
        return compareValues(a.from, b.from)
    }
}
