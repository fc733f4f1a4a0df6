/*
 * Supplies a comparator that sorts MapFile values ascending by path.
 */
package com.altatix.quiz

import com.altatix.codemap.MapFile

import kotlin.comparisons.compareValues

/**
 * Orders MapFiles by path.
 */
class MapFileByPathComparator : Comparator<MapFile> {
    override fun compare(a: MapFile, b: MapFile): Int {
        // Order follows the natural compareTo of the path's type, and ties return 0.
        return compareValues(a.path, b.path)
    }
}
