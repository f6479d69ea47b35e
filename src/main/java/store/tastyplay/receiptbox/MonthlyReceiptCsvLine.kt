/*
 * Wraps monthlyReceiptCsvField as a String-to-String function object that can be passed as a
 * mapper.
 */
package store.tastyplay.receiptbox

internal object MonthlyReceiptCsvLine : (String) -> String {
    override fun invoke(value: String): String {
        return value.monthlyReceiptCsvField()
    }
}
