/*
 * Turns a per-item key function into a per-index one by applying it to items[index].
 */
package store.tastyplay.receiptbox

/**
 * Maps a row index to its item's key; bad indexes throw.
 */
internal class WarrantyReportKeyIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
