/*
 * Orders pending review rows by their id in ascending order, smallest first.
 */
package com.brinero.app

class PendingDuplicateIdComparator : Comparator<BankAutoPost.PendingReviewRow> {
    override fun compare(a: BankAutoPost.PendingReviewRow, b: BankAutoPost.PendingReviewRow): Int =
        compareValues(a.id, b.id)
}
