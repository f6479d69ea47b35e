package store.tastyplay.receiptbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Строка списка отчёта: карточка чека с флагом false.
internal class MonthReportItem(private val items: List<Receipt>) {
    /**
     * p2 must lie within items; an out-of-range row throws before the card is drawn.
     */
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val item = items[p2]
        ReportReceiptCard(item, false)
    }
}
