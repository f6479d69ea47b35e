/*
 * Draws one month-report row. It looks up the receipt at the row index and renders
 * ReportReceiptCard with the flag false; the LazyItemScope is not used.
 */
package store.tastyplay.receiptbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Строка списка отчёта: карточка чека с флагом false.
internal class MonthReportItem(private val items: List<Receipt>) {
    /**
     * index must lie within items; an out-of-range row throws before the card is drawn.
     */
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        ReportReceiptCard(items[index], false)
    }
}
