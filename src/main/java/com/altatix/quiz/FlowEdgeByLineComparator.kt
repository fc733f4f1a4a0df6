/*
 * Supplies a comparator that sorts FlowEdge values ascending by line.
 */
package com.altatix.quiz

import com.altatix.client.response.FlowEdge

import kotlin.comparisons.compareValues

/**
 * Orders FlowEdges by line.
 */
class FlowEdgeByLineComparator : Comparator<FlowEdge> {
    override fun compare(a: FlowEdge, b: FlowEdge): Int {
        // Equal lines return 0, so a stable sort keeps their input order.
        return compareValues(a.line, b.line)
    }
}
