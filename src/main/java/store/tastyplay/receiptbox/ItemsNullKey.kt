/*
 * A shared function that ignores its argument and always returns null.
 */
package store.tastyplay.receiptbox

internal object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
