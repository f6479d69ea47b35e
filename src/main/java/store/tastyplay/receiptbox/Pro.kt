/*
 * Gates PRO features on a store purchase. ProPurchase asks StoreBilling whether the product is
 * paid, and ProController shows the offer and runs the purchase. ProShell rebuilds its content
 * whenever ProUi.revision changes. A confirmed purchase bumps revision and closes the offer; the
 * key change then recomposes every screen, so each one reads the new purchase state.
 */
package store.tastyplay.receiptbox

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import store.tastyplay.billing.StoreBilling

private const val PRO_PRODUCT = "receiptbox_pro"

/**
 * PRO is active only while the store's billing service confirms the purchase; it is asked on
 * every call.
 */
class ProPurchase(private val context: Context) {
    /**
     * Nothing is cached, so the answer follows StoreBilling even if the purchase state changes
     * mid-session.
     */
    fun active(): Boolean = StoreBilling.isPurchased(PRO_PRODUCT)
}

/**
 * The PRO offer of one activity: what PRO unlocks, a buy action and a way to close it.
 */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Папка чеков PRO")
            .setMessage("PRO открывает отчёты за месяц в PDF и CSV и отчёт о сроках гарантии в PDF.")
            .setPositiveButton("Купить PRO", null)
            .setNegativeButton("Закрыть", null)
            .show()
        // Set after show, so an unconfirmed purchase keeps the offer open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // purchase returns whether the store confirmed the payment. Only true closes the
            // offer.
            if (StoreBilling.purchase(PRO_PRODUCT)) {
                // Bumping revision is what makes ProShell throw away and rebuild the UI.
                ProUi.revision++
                dialog.dismiss()
            } else {
                Toast.makeText(activity, "Магазин не подтвердил покупку. PRO не активен.", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Recomposes the app anew whenever ProUi.revision changes, so every screen reads the new
 * purchase state.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    key(ProUi.revision) { content() }
}
