package com.brinero.app

import kotlin.comparisons.compareValues

class PendingDuplicateIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as BankAutoPost.PendingReviewRow).id, (b as BankAutoPost.PendingReviewRow).id)
}
