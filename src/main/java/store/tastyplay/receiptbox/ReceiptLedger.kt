/*
 * Wraps a read-only list of receipts, empty unless one is supplied.
 */
package store.tastyplay.receiptbox

data class ReceiptLedger(
    val receipts: List<Receipt> = emptyList(),
)
