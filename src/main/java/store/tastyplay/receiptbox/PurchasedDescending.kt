/*
 * Sorts receipts by purchased, descending, by comparing b before a.
 */
package store.tastyplay.receiptbox

import kotlin.comparisons.compareValues

internal class PurchasedDescending : Comparator<Receipt> {
    override fun compare(a: Receipt, b: Receipt): Int = compareValues(b.purchased, a.purchased)
}
