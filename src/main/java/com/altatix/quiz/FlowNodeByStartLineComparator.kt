/*
 * Supplies a comparator that sorts FlowNode values ascending by start line.
 */
package com.altatix.quiz

import com.altatix.client.response.FlowNode

import kotlin.comparisons.compareValues

/**
 * Orders FlowNodes by startLine.
 */
class FlowNodeByStartLineComparator : Comparator<FlowNode> {
    override fun compare(a: FlowNode, b: FlowNode): Int {
        // The result is negative, zero or positive, and equal start lines tie at 0.
        return compareValues(a.startLine, b.startLine)
    }
}
