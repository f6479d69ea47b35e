/*
 * Adapts a content-type function to the index lookup a lazy list asks for, reading items[index] on
 * each call.
 */
package store.tastyplay.receiptbox

/**
 * Maps a row index to its item's content type; indexes must be in range.
 */
internal class WarrantyReportContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
