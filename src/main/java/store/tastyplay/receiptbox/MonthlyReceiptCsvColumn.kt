package store.tastyplay.receiptbox

/**
 * Applies monthlyReceiptCsvField to a value, the same as MonthlyReceiptCsvLine.
 */
internal object MonthlyReceiptCsvColumn : (String) -> String {
    override fun invoke(p1: String): String {
        return p1.monthlyReceiptCsvField()
    }
}
