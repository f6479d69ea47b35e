/*
 * Robolectric Compose tests of the PRO gate around the reports screen. Without a purchase, the
 * reports button brings up the offer, and an unconfirmed buy leaves the offer open. A purchase
 * confirmed from the offer lets the next tap open reports. With PRO paid, each report export
 * writes its file through the document picker. The billing test switch is reset after every test,
 * so paid state does not carry over into the next test.
 */
package store.tastyplay.receiptbox

import android.app.AlertDialog
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import store.tastyplay.billing.StoreBilling

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ProJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() {
        closeLaunched()
        StoreBilling.setPaidForTest("receiptbox_pro", false)
    }

    @Test
    fun withoutPurchaseTheGateShowsTheOfferAndBuyingIsAnsweredUnpaid() {
        launch(receipt("Чайник"))
        // While unpaid, the first tap shows both a toast naming the feature and the offer dialog.
        rule.onNodeWithText("Отчёты PDF/CSV и сроки · PRO").performClick()
        assertEquals("Отчёты PDF/CSV — функция PRO", ShadowToast.getTextOfLatestToast())
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(offer).message.contains("PDF и CSV"))
        // Billing is still unpaid, so purchase fails: a toast appears, the offer stays open and
        // the reports screen stays closed.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Магазин не подтвердил покупку. PRO не активен.", ShadowToast.getTextOfLatestToast())
        assertTrue(offer.isShowing)
        rule.onNodeWithText("Отчёты и сроки").assertDoesNotExist()
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // waitForIdle lets the dismissal settle before the dialog's state is checked.
        rule.waitForIdle()
        assertTrue(!offer.isShowing)
    }

    @Test
    fun aConfirmedPurchaseClosesTheOfferAndOpensTheReports() {
        val scenario = launch(receipt("Чайник"))
        rule.onNodeWithText("Отчёты PDF/CSV и сроки · PRO").performClick()
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Payment is set only after the offer is showing, so the buy button meets a confirmed
        // purchase.
        StoreBilling.setPaidForTest("receiptbox_pro", true)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertTrue(!offer.isShowing)
        // A second tap passes the gate now that billing reports the purchase.
        rule.onNodeWithText("Отчёты PDF/CSV и сроки · PRO").performClick()
        rule.onNodeWithText("Отчёты и сроки").assertExists()
        // System back runs the reports BackHandler and returns to the list.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Добавить чек").assertExists()
    }

    @Test
    fun withPurchaseTheReportsWriteMonthPdfCsvAndWarrantyPdf() {
        StoreBilling.setPaidForTest("receiptbox_pro", true)
        val today = LocalDate.now()
        // The warranty is five days away, inside the 30-day window, so the receipt appears in the
        // warranty report.
        val scenario = launch(receipt("Чайник", today, category = "Кухня", warranty = today.plusDays(5)))
        rule.onNodeWithText("Отчёты PDF/CSV и сроки · PRO").performClick()
        rule.onNodeWithText("Отчёты и сроки").assertExists()
        fun save(button: String): String {
            // Saved over a longer file, which must not keep its old tail.
            val file = File(context.cacheDir, button).apply { writeText("старое\n".repeat(20_000)) }
            rule.onNodeWithText(button).performClick()
            rule.answerPicker(scenario, Uri.fromFile(file))
            // The export runs in a coroutine, so the test waits up to five seconds for the old
            // content to disappear.
            rule.waitUntil(5_000) { !file.readText().startsWith("старое") }
            return file.readText().also { assertTrue(!it.contains("старое")) }
        }
        val pdf = save("PDF")
        // money(129900) formats 129900 kopeks, the amount the category total line must show for
        // the single receipt.
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("Кухня — 1 покупок, ${money(129900)}") && pdf.contains("1. Чайник"))
        val csv = save("CSV").lines()
        // The first line of the CSV is its header, so csv[1] is the receipt row. Fields are quoted
        // and separated by semicolons, and 129900 kopeks is written as "1299,00". trimEnd accepts
        // CRLF line endings.
        assertEquals("\"$today\";\"Чайник\";\"Магазин Чайник\";\"Кухня\";\"1299,00\";\"${today.plusDays(5)}\"", csv[1].trimEnd('\r'))
        // The warranty tab has its own export button, "PDF сроков".
        rule.onNodeWithText("Гарантии").performClick()
        val warranty = save("PDF сроков")
        assertTrue(warranty.contains("Папка чеков — сроки гарантии") && warranty.contains("Гарантия до: ${dateLabel(today.plusDays(5))}."))
        // Closing the reports screen returns to the list, shown by its "Добавить чек" button.
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.onNodeWithText("Добавить чек").assertExists()
    }
}
