/*
 * Orders scored entries highest score first by comparing b before a.
 */
package com.brinero.app

class ScoredDescendingComparator : Comparator<BankAutoPost.Scored> {
    override fun compare(a: BankAutoPost.Scored, b: BankAutoPost.Scored): Int =
        compareValues(b.score, a.score)
}
