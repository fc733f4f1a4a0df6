/*
 * Sorts MapLink values ascending by target, the same key WhatCallsLinkComparator uses.
 */
package com.altatix.quiz

import com.altatix.codemap.MapLink

import kotlin.comparisons.compareValues

/**
 * Orders MapLinks by target (link.to).
 */
class NotCalledLinkComparator : Comparator<MapLink> {
    override fun compare(a: MapLink, b: MapLink): Int {
        // Links that share a target tie, so a stable sort keeps their input order.
        return compareValues(a.to, b.to)
    }
}
