/*
 * Checks the app's rules and storage functions directly, without the UI: money parsing, receipt
 * validation shared by the decoder and the form, attachment import limits, archive restore, CSV
 * and PDF export, and month and warranty selection. A fixed day keeps month and warranty bounds
 * stable. Files go to the cache or the receipts folder of the current Robolectric context. Tests
 * that create FileProvider URIs end with closeLaunched so that provider roots do not carry over.
 */
package store.tastyplay.receiptbox

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val day = LocalDate.of(2026, 3, 10)

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun parseMoneyTakesRublesWithUpToTwoDecimals() {
        // Surrounding and grouping spaces are dropped, and one decimal digit means tens of kopeks:
        // 1234,5 becomes 123450.
        assertEquals(123450L, parseMoney(" 1 234,5 "))
        // A dot also works as the decimal sign: 0.99 becomes 99 kopeks.
        assertEquals(99L, parseMoney("0.99"))
        assertNull(parseMoney(""))
        // A third decimal digit is refused rather than rounded.
        assertNull(parseMoney("12,345"))
        assertNull(parseMoney("-1"))
        assertNull(parseMoney("1e3x"))
        // 1000000001 rubles is refused, so there is an upper bound.
        assertNull(parseMoney("1000000001"))
    }

    @Test
    fun decodeRefusesWhatTheFormMustRefuseToo() {
        val good = receipt("Чайник", day)
        // Round-trips through encode and decode; decode returns null for a whole ledger when any
        // receipt in it is invalid.
        fun decoded(receipt: Receipt) = ReceiptStore.decode(ReceiptStore.encode(ReceiptLedger(listOf(receipt))))
        assertEquals(ReceiptLedger(listOf(good)), decoded(good))
        listOf(
            good.copy(title = ""), good.copy(category = " "), good.copy(title = "x".repeat(101)),
            good.copy(warrantyUntil = day.minusDays(1)), good.copy(purchased = LocalDate.of(1999, 12, 31)),
            good.copy(id = "1"), good.copy(amountKopeks = -1), good.copy(attachment = "../x.png"), good.copy(mimeType = null, attachment = "${UUID.randomUUID()}.png"),
        ).forEach { bad ->
            assertNull(bad.toString(), decoded(bad))
            // receiptProblem takes the raw amount text as its second argument. Each bad receipt
            // must be refused by both paths.
            assertNotNull(bad.toString(), receiptProblem(bad, ""))
        }
        // The same receipt twice means a duplicate id, and the whole ledger is refused.
        assertNull(ReceiptStore.decode(ReceiptStore.encode(ReceiptLedger(listOf(good, good)))))
        assertNull(receiptProblem(good, "1 299"))
        assertEquals("Укажите, что купили.", receiptProblem(good.copy(title = ""), ""))
        // A null amount with unparsable text yields the amount message, which shows the expected
        // format.
        assertEquals("Сумма указана неверно: например, 1 234,50.", receiptProblem(good.copy(amountKopeks = null), "12,345"))
        assertEquals("Гарантия не может закончиться раньше покупки.", receiptProblem(good.copy(warrantyUntil = day.minusDays(1)), ""))
    }

    @Test
    fun importAttachmentRefusesOtherTypesEmptyAndOversizeFilesAndLeavesNothing() {
        val dir = File(context.filesDir, "receipts").apply { mkdirs() }
        fun picked(name: String, size: Int) = androidx.core.content.FileProvider.getUriForFile(
            context, "store.tastyplay.receiptbox.files", dir.resolve(name).apply { writeBytes(ByteArray(size)) })
        // A text type, an empty PNG and a PDF one byte over 20 MiB are all refused.
        val sources = listOf(picked("a.txt", 10), picked("b.png", 0), picked("c.pdf", 20 * 1024 * 1024 + 1))
        sources.forEach { assertNull(it.toString(), ReceiptStore.importAttachment(context, it)) }
        // After the refusals the folder holds only the three sources, so a refused import leaves
        // no partial copy.
        assertEquals(setOf("a.txt", "b.png", "c.pdf"), dir.list()!!.toSet())
        assertEquals("application/pdf", ReceiptStore.importAttachment(context, picked("d.pdf", 3))!!.mimeType)
        // No activity was launched; this clears FileProvider's cached roots.
        closeLaunched()
    }

    @Test
    fun restoreArchiveRefusesBadZipsAndKeepsThePreviousLedgerAndFiles() {
        val kept = "${UUID.randomUUID()}.png"
        val keptFile = ReceiptStore.attachmentFile(context, kept)!!.apply { writeBytes(byteArrayOf(4)) }
        val previous = ReceiptLedger(listOf(receipt("Старый", day, attachment = kept)))
        ReceiptStore.save(context, previous)
        val name = "${UUID.randomUUID()}.png"
        // The new ledger names an attachment that only some of the archives below contain.
        val ledger = ReceiptStore.encode(ReceiptLedger(listOf(receipt("Новый", day, attachment = name)))).toByteArray()
        fun zip(vararg entries: Pair<String, ByteArray>): Uri {
            val target = File(context.cacheDir, "${UUID.randomUUID()}.zip")
            ZipOutputStream(target.outputStream()).use { out ->
                entries.forEach { (entry, bytes) -> out.putNextEntry(ZipEntry(entry)); out.write(bytes); out.closeEntry() }
            }
            // ZipOutputStream refuses a duplicate name, so the second ledger entry is renamed after writing.
            target.writeBytes(String(target.readBytes(), Charsets.ISO_8859_1).replace("jsoX", "json").toByteArray(Charsets.ISO_8859_1))
            return Uri.fromFile(target)
        }
        // Refused archives: one missing the referenced file, one with an unreferenced extra PDF,
        // one with two ledger entries, and one with truncated JSON.
        listOf(
            zip("receipt-ledger.json" to ledger),
            zip("receipt-ledger.json" to ledger, "files/$name" to byteArrayOf(1), "files/${UUID.randomUUID()}.pdf" to byteArrayOf(2)),
            zip("receipt-ledger.json" to ledger, "files/$name" to byteArrayOf(1), "receipt-ledger.jsoX" to ledger),
            zip("receipt-ledger.json" to "{\"schema\":1,".toByteArray(), "files/$name" to byteArrayOf(1)),
        ).forEach { assertNull(it.toString(), ReceiptStore.restoreArchive(context, it)) }
        // After every refusal, the earlier ledger, its attachment bytes and no other file remain.
        assertEquals(previous, ReceiptStore.read(context))
        assertArrayEquals(byteArrayOf(4), keptFile.readBytes())
        assertEquals(listOf(kept), File(context.filesDir, "receipts").list()!!.toList())
    }

    @Test
    fun savePdfAndSaveCsvWithoutPurchaseLeaveTheFileUntouched() = runBlocking {
        val target = file("report", "old".toByteArray())
        // No product is marked paid in StoreBilling here, so both calls must leave the target
        // reading old.
        val scope = CoroutineScope(Job())
        savePdf(context, scope, SnackbarHostState(), Uri.fromFile(target), "new".toByteArray())
        saveCsv(context, scope, SnackbarHostState(), Uri.fromFile(target), "new".toByteArray())
        // Cancelling the job stops any coroutine the two calls launched.
        scope.coroutineContext[Job]!!.cancel()
        assertEquals("old", target.readText())
    }

    @Test
    fun csvQuotesEveryCellAndDefusesFormulas() {
        // The title starts with '=', the merchant with a space and '+', and 5 kopeks must print as
        // 0,05.
        val text = String(monthlyReceiptCsv(listOf(receipt("=HYPERLINK(\"x\")", day).copy(merchant = " +7 магазин", amountKopeks = 5))), Charsets.UTF_8)
        // The export starts with a UTF-8 byte order mark and ends lines with CRLF.
        val lines = text.removePrefix("\uFEFF").split("\r\n")
        assertEquals("\"Дата покупки\";\"Покупка\";\"Магазин\";\"Категория\";\"Сумма руб\";\"Гарантия до\"", lines[0])
        // Every cell is quoted and inner quotes are doubled. Formula-like cells get a leading
        // apostrophe, and a missing warranty is an empty quoted cell.
        assertEquals("\"2026-03-10\";\"'=HYPERLINK(\"\"x\"\")\";\"' +7 магазин\";\"Техника\";\"0,05\";\"\"", lines[1])
        // The last row also ends with CRLF, so the split leaves an empty final piece.
        assertEquals("", lines[2])
    }

    @Test
    fun monthRowsAndWarrantyRowsKeepTheirBoundsAndOrder() {
        val rows = listOf(
            receipt("Б", day), receipt("А", day), receipt("Ранний", day.withDayOfMonth(1)),
            receipt("Апрель", day.plusMonths(1)), receipt("Февраль", LocalDate.of(2026, 2, 28)),
        )
        // Only this month's rows are kept, ordered by date and then by title: the 1st comes first,
        // then А before Б on the same day.
        assertEquals(listOf("Ранний", "А", "Б"), receiptsForMonth(rows, YearMonth.of(2026, 3)).map { it.title })
        val warranties = listOf(
            receipt("Последний день", warranty = day.plusDays(30)), receipt("Поздно", warranty = day.plusDays(31)),
            receipt("Истёк", warranty = day.minusDays(1)), receipt("Без срока"),
        ).map { it.copy(purchased = day.minusYears(1)) }
        // Included are a warranty that ended yesterday and one ending exactly 30 days ahead. The
        // 31-day and open-ended ones are left out. Order follows the warranty date.
        assertEquals(listOf("Истёк", "Последний день"), warrantyRows(warranties, day, 30).map { it.title })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pdfWrapsLongTextAndContinuesOnASecondPage() {
        // Twelve short rows plus one 200-letter title, which must be wrapped.
        val rows = (1..12).map { receipt("Покупка $it", day) } + receipt("Слово".repeat(40), day)
        // With the PdfDocument shadow, every drawn string appears in the output as a (text) Tj
        // operator, so these text checks see each drawn line.
        val pdf = String(monthlyReceiptPdf(rows, YearMonth.from(day)), Charsets.UTF_8)
        // Two pages: /Count 2, with the second page's header carrying the number 2.
        assertTrue(pdf.contains("/Count 2"))
        assertTrue(pdf.contains("(Папка чеков · 2)"))
        assertTrue(pdf.contains("(13.) Tj") && pdf.contains("(СловоСлово"))
        // No single drawn line holds the whole long title, so it was split across lines.
        assertTrue(pdf.lines().none { it.contains("Слово".repeat(40)) })
    }
}
