/*
 * Supplies a comparator that sorts MapCallSite values ascending by their call line.
 */
package com.altatix.quiz

import com.altatix.client.response.MapCallSite

import kotlin.comparisons.compareValues

/**
 * Orders MapCallSites by line.
 */
class MapCallSiteByLineComparator : Comparator<MapCallSite> {
    override fun compare(a: MapCallSite, b: MapCallSite): Int {
        // compareValues ranks a null key before any non-null key.
        return compareValues(a.line, b.line)
    }
}
