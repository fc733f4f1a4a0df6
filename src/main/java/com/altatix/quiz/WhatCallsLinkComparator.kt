/*
 * Sorts MapLink values ascending by target, the same as NotCalledLinkComparator.
 */
package com.altatix.quiz

import com.altatix.codemap.MapLink

import kotlin.comparisons.compareValues

/**
 * Orders MapLinks by target (link.to).
 */
class WhatCallsLinkComparator : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        // A null target, if the type allows one, sorts before every non-null target.
        return compareValues(a.to, b.to)
    }
}
