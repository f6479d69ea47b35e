/*
 * Click action that writes its captured receipt into the shared selection state through
 * setSelected.
 */
package store.tastyplay.receiptbox

import androidx.compose.runtime.MutableState

internal class SelectReceipt(
    private val item: Receipt,
    private val selectedDelegate: MutableState<Receipt?>
) : () -> Unit {
    override fun invoke() {
        setSelected(selectedDelegate, item)
    }
}
