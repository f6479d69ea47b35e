/*
 * Uses the wrapped comparator first and falls back to comparing titles only when it reports a tie.
 */
package store.tastyplay.receiptbox

import kotlin.comparisons.compareValues

internal class ThenByTitle(
    private val thenBy: Comparator<Receipt>
) : Comparator<Receipt> {
    override fun compare(a: Receipt, b: Receipt): Int {
        val result = thenBy.compare(a, b)
        return if (result != 0) result else compareValues(a.title, b.title)
    }
}
