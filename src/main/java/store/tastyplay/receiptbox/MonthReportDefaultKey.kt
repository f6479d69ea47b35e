/*
 * A key function that yields null for any item, so no item gets a key.
 */
package store.tastyplay.receiptbox

/**
 * Returns null for every item; the argument is never read.
 */
internal object MonthReportDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
