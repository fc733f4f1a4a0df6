/*
 * Supplies a comparator that sorts SymbolResponse values ascending by start line.
 */
package com.altatix.quiz

import com.altatix.client.response.SymbolResponse

import kotlin.comparisons.compareValues

/**
 * Orders symbols by startLine.
 */
class SymbolResponseByStartLineComparator : Comparator<SymbolResponse> {
    override fun compare(a: SymbolResponse, b: SymbolResponse): Int {
        // Symbols with equal startLine return 0 and are not told apart.
        return compareValues(a.startLine, b.startLine)
    }
}
