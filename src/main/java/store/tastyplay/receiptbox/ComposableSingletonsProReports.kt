/*
 * Fixed composable text for the PRO reports screen. It covers the back button, the month and
 * warranty tab labels, month stepping, the export buttons and the empty-list messages. The two
 * empty messages are LazyItemScope lambdas, so they are placed as list items, and they are drawn
 * in ReportMuted.
 */
package store.tastyplay.receiptbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProReports {
    val backButtonText: @Composable RowScope.() -> Unit = { Text("Назад") }
    val monthTabLabel: @Composable () -> Unit = { Text("Месяц") }
    val warrantyTabLabel: @Composable () -> Unit = { Text("Гарантия") }

    /**
     * These button texts step the selected month earlier or later.
     */
    val previousMonthButtonText: @Composable RowScope.() -> Unit = { Text("Раньше") }

    val nextMonthButtonText: @Composable RowScope.() -> Unit = { Text("Позже") }
    val monthPdfButtonText: @Composable RowScope.() -> Unit = { Text("PDF месяца") }
    val monthCsvButtonText: @Composable RowScope.() -> Unit = { Text("CSV месяца") }

    val emptyMonthItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "За этот месяц записей нет. Выберите другой месяц или добавьте покупку.",
            color = ReportMuted
        )
    }

    /**
     * The warranty section has only a PDF button text here, while the month section has both PDF
     * and CSV.
     */
    val warrantyPdfButtonText: @Composable RowScope.() -> Unit = { Text("PDF сроков гарантии") }

    val emptyWarrantyItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "В выбранном периоде нет дат гарантии или истёкших записей.",
            color = ReportMuted
        )
    }
}
