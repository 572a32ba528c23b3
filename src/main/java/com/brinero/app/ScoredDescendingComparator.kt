package com.brinero.app

import kotlin.comparisons.compareValues

class ScoredDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as BankAutoPost.Scored).score, (a as BankAutoPost.Scored).score)
}
