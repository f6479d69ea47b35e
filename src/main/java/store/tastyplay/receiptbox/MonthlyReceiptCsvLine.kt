package store.tastyplay.receiptbox

/**
 * Applies monthlyReceiptCsvField to a value, the same as MonthlyReceiptCsvColumn.
 */
internal object MonthlyReceiptCsvLine : (String) -> String {
    override fun invoke(p1: String): String {
        return p1.monthlyReceiptCsvField()
    }
}
