/*
 * Draws the receipt at a lazy-list index as a ReceiptCard whose action stores that receipt in the
 * shared selection state.
 */
package store.tastyplay.receiptbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

internal class ReceiptItemContent(
    private val items: List<Receipt>,
    private val today: LocalDate,
    private val selectedDelegate: MutableState<Receipt?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val receipt = items[index]
        // Keyed on receipt, so the action is recreated only when this index shows another receipt.
        ReceiptCard(receipt, today, remember(receipt) {
            SelectReceipt(receipt, selectedDelegate)
        })
    }
}
