/*
 * Shows a Pro reports screen for the ledger's receipts and turns the same filtered rows into CSV
 * or PDF bytes. receiptsForMonth and warrantyRows select and sort the records, and the screen
 * recomputes them on every composition from its tab, month and horizon state. Exported bytes go to
 * the onPdf or onCsv callback together with a file name; the screen never writes files itself.
 * Both PDF builders reduce a report to a list of text lines, and receiptTextPdf wraps those lines
 * and lays them onto A4-sized pages.
 */
package store.tastyplay.receiptbox

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ReportNavy = Color(0xFF20304A)
private val ReportCoral = Color(0xFFDD6A52)
internal val ReportMuted = Color(0xFF687386)
/**
 * "LLLL" is the standalone month name and is followed by the four-digit year; it is used for both
 * the screen title and the PDF subtitle.
 */
private val reportMonthFormat = DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru", "RU"))

/**
 * Keeps receipts whose purchase date falls in the given month. They are ordered by date, then
 * title, then id, so rows with the same date and title still have a fixed order.
 */
internal fun receiptsForMonth(receipts: List<Receipt>, month: YearMonth): List<Receipt> =
    receipts.filter { YearMonth.from(it.purchased) == month }
        .sortedWith(compareBy<Receipt> { it.purchased }.thenBy { it.title }.thenBy { it.id })

/**
 * Keeps every receipt with a warranty end on or before today plus days, including dates already
 * past, and puts the earliest first. With days = 30, a warranty ending exactly on day 30 is kept
 * because isAfter is false; receipts without a date are dropped.
 */
internal fun warrantyRows(receipts: List<Receipt>, today: LocalDate, days: Int): List<Receipt> {
    val last = today.plusDays(days.toLong())
    return receipts.filter { it.warrantyUntil != null && !it.warrantyUntil.isAfter(last) }
        .sortedWith(compareBy<Receipt> { it.warrantyUntil }.thenBy { it.title }.thenBy { it.id })
}

@Composable
internal fun ReceiptReportsScreen(
    ledger: ReceiptLedger,
    onClose: () -> Unit,
    onPdf: (ByteArray, String) -> Unit,
    onCsv: (ByteArray, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is the selected tab, the shown month (starting at the current month) and the
    // warranty horizon in days (starting at 30). The rows are derived from this state on every
    // composition and are not remembered.
    var showWarranty by remember { mutableStateOf(false) }
    var month by remember { mutableStateOf(YearMonth.now()) }
    var horizon by remember { mutableIntStateOf(30) }
    // Reading today on every composition lets the warranty horizon follow the clock while the
    // screen stays open.
    val today = LocalDate.now()
    val monthRows = receiptsForMonth(ledger.receipts, month)
    val warrantyRows = warrantyRows(ledger.receipts, today, horizon)
    // Only receipts with an amount add to the total; those without one are counted separately in
    // the card below.
    val total = monthRows.mapNotNull { it.amountKopeks }.sum()
    Column(modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 12.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text("ПАПКА ЧЕКОВ · PRO", color = ReportCoral, fontWeight = FontWeight.Bold)
                Text("Отчёты и сроки", color = ReportNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
            TextButton(onClose) {
                Icon(Icons.Filled.Close, "Закрыть", tint = ReportNavy, modifier = Modifier.size(28.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FilterChip(selected = !showWarranty, onClick = { showWarranty = false }, label = { Text("Месяц") })
            FilterChip(selected = showWarranty, onClick = { showWarranty = true }, label = { Text("Гарантии") })
        }
        if (!showWarranty) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Month paging is limited to January 2000 through December 2100; at either end the
                // matching button is disabled.
                TextButton({ month = month.minusMonths(1) }, enabled = month > YearMonth.of(2000, 1)) {
                    Icon(Icons.Filled.ChevronLeft, "Предыдущий месяц", tint = ReportNavy)
                }
                Text(month.atDay(1).format(reportMonthFormat), Modifier.padding(top = 12.dp), color = ReportNavy, fontWeight = FontWeight.Bold)
                TextButton({ month = month.plusMonths(1) }, enabled = month < YearMonth.of(2100, 12)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Следующий месяц", tint = ReportNavy)
                }
            }
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE7D8))) {
                Column(Modifier.fillMaxWidth().padding(14.dp), Arrangement.spacedBy(6.dp)) {
                    Text("Покупок: ${monthRows.size}", color = ReportNavy, fontWeight = FontWeight.Bold)
                    Text("Указанные суммы: ${money(total)}", color = ReportNavy)
                    Text("Без суммы: ${monthRows.count { it.amountKopeks == null }}. По вашим записям.", color = ReportMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The PDF is built on the click itself. The file name uses YearMonth's yyyy-MM
                // text form.
                Button({ onPdf(monthlyReceiptPdf(monthRows, month), "cheki-$month.pdf") }, Modifier.weight(1f)) { Text("PDF") }
                OutlinedButton({ onCsv(monthlyReceiptCsv(monthRows), "cheki-$month.csv") }, Modifier.weight(1f)) { Text("CSV") }
            }
            Text("Категории и покупки", color = ReportNavy, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (monthRows.isEmpty()) item { EmptyState("Нет записей за выбранный месяц.") }
                // Categories follow natural string order through toSortedMap. Inside a category,
                // rows keep the date/title/id order from receiptsForMonth, and each header shows
                // the count and the sum of known amounts.
                monthRows.groupBy { it.category }.toSortedMap().forEach { (category, rows) ->
                    item {
                        Text("$category · ${rows.size} · ${money(rows.mapNotNull { it.amountKopeks }.sum())}", color = ReportNavy, fontWeight = FontWeight.Bold)
                    }
                    // Receipt ids must be unique within the list, because LazyColumn rejects
                    // duplicate keys.
                    items(rows.size, key = { rows[it].id }) { ReportReceiptCard(rows[it], false) }
                }
            }
        } else {
            Text("Ближайшие даты и истёкшие записи", color = ReportNavy, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(7, 30, 90).forEach { days ->
                    FilterChip(selected = horizon == days, onClick = { horizon = days }, label = { Text("$days дней") })
                }
            }
            // The non-null assertion holds because warrantyRows keeps only dated receipts. Only
            // dates strictly before today count as expired, so a warranty ending today is counted
            // as upcoming; with 5 rows and 2 expired, the line reads 3 and 2.
            val overdue = warrantyRows.count { it.warrantyUntil!!.isBefore(today) }
            Text("До ${dateLabel(today.plusDays(horizon.toLong()))}: ${warrantyRows.size - overdue}. Истёкших: $overdue.", color = ReportMuted)
            Button({ onPdf(warrantyReceiptPdf(warrantyRows, today, horizon), "garantii-$today-$horizon.pdf") }, Modifier.fillMaxWidth()) { Text("PDF сроков") }
            Text("Даты из ваших карточек. Вложения сохраняются в бесплатной ZIP-копии.", color = ReportMuted, style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (warrantyRows.isEmpty()) item { EmptyState("Нет покупок со сроком гарантии.") }
                items(warrantyRows.size, key = { warrantyRows[it].id }) { ReportReceiptCard(warrantyRows[it], true) }
            }
        }
    }
}

@Composable
internal fun ReportReceiptCard(receipt: Receipt, warranty: Boolean) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(5.dp)) {
            Text(receipt.title, color = ReportNavy, fontWeight = FontWeight.Bold)
            // A blank merchant or category is dropped, so the separator never appears next to an
            // empty part.
            Text(listOf(receipt.merchant, receipt.category).filter { it.isNotBlank() }.joinToString(" · "), color = ReportMuted, style = MaterialTheme.typography.bodySmall)
            Text("${dateLabel(receipt.purchased)} · ${receipt.amountKopeks?.let(::money) ?: "Сумма не указана"}", color = ReportNavy)
            if (warranty) Text("Гарантия: ${receipt.warrantyUntil?.let(::dateLabel) ?: "Не указана"}", color = ReportCoral)
        }
    }
}

// Quotes a CSV cell; values that a spreadsheet could read as a formula get a leading apostrophe.
internal fun String.monthlyReceiptCsvField(): String {
    // The test looks at the first character after leading whitespace, so " =1" is prefixed as
    // well; an empty or all-blank string is left unchanged.
    val safe = if (trimStart().firstOrNull()?.let { it == '=' || it == '+' || it == '-' || it == '@' || it == '\t' || it == '\r' } == true) {
        "'$this"
    } else {
        this
    }
    // Embedded quotes are doubled and the whole value is wrapped in quotes. For example, a"b
    // becomes "a""b", and =SUM(A1) becomes "'=SUM(A1)".
    return "\"${safe.replace("\"", "\"\"")}\""
}

/**
 * Builds one semicolon-separated line for the header and one for each row, passing every cell
 * through the given transform. Dates use ISO text. Amounts in kopeks become rubles with a comma
 * decimal, so 12345 becomes 123,45, and a missing amount or warranty becomes an empty cell.
 */
fun monthlyReceiptCsv(rows: List<Receipt>): ByteArray {
    val lines = mutableListOf(listOf("Дата покупки", "Покупка", "Магазин", "Категория", "Сумма руб", "Гарантия до").joinToString(";", transform = MonthlyReceiptCsvColumn))
    rows.forEach { receipt ->
        lines += listOf(
            receipt.purchased.toString(),
            receipt.title,
            receipt.merchant,
            receipt.category,
            receipt.amountKopeks?.let { BigDecimal.valueOf(it, 2).toPlainString().replace('.', ',') }.orEmpty(),
            receipt.warrantyUntil?.toString().orEmpty(),
        ).joinToString(";", transform = MonthlyReceiptCsvLine)
    }
    // Adds a byte order mark and uses CRLF endings, with one after the last row as well, then
    // encodes the text as UTF-8.
    return ("\uFEFF" + lines.joinToString("\r\n") + "\r\n").toByteArray(Charsets.UTF_8)
}

/**
 * Builds four summary lines and a blank line, then one block per category in sorted order. Entry
 * numbers restart at 1 in each category. With no rows there are no category blocks, and only the
 * closing message is added.
 */
fun monthlyReceiptPdf(rows: List<Receipt>, month: YearMonth): ByteArray {
    val lines = mutableListOf(
        "Папка чеков — покупки",
        month.atDay(1).format(reportMonthFormat),
        "Записей: ${rows.size}. Указанные суммы: ${money(rows.mapNotNull { it.amountKopeks }.sum())}.",
        "Без суммы: ${rows.count { it.amountKopeks == null }}. Данные из ваших записей; вложения не включены.",
        "",
    )
    rows.groupBy { it.category }.toSortedMap().forEach { (category, categoryRows) ->
        lines += "$category — ${categoryRows.size} покупок, ${money(categoryRows.mapNotNull { it.amountKopeks }.sum())}"
        categoryRows.forEachIndexed { index, receipt -> lines += receiptReportLines(index + 1, receipt) }
        lines += ""
    }
    if (rows.isEmpty()) lines += "За выбранный месяц записей нет."
    return receiptTextPdf(lines)
}

/**
 * Expects rows whose warrantyUntil is non-null, as produced by warrantyRows; the non-null
 * assertions in both filters throw otherwise. The rows are split into expired (before today) and
 * the rest, and each section is numbered from 1.
 */
fun warrantyReceiptPdf(rows: List<Receipt>, today: LocalDate, days: Int): ByteArray {
    val lines = mutableListOf(
        "Папка чеков — сроки гарантии",
        "Срез на ${dateLabel(today)}. Горизонт: $days дней.",
        "Даты взяты из карточек покупок. Вложения не включены.",
        "",
    )
    listOf(
        "Истёкшие даты" to rows.filter { it.warrantyUntil!!.isBefore(today) },
        "С ${dateLabel(today)} по ${dateLabel(today.plusDays(days.toLong()))}" to rows.filterNot { it.warrantyUntil!!.isBefore(today) },
    ).forEach { (title, sectionRows) ->
        lines += "$title: ${sectionRows.size}"
        sectionRows.forEachIndexed { index, receipt -> lines += receiptReportLines(index + 1, receipt) }
        if (sectionRows.isEmpty()) lines += "Записей нет."
        lines += ""
    }
    return receiptTextPdf(lines)
}

/**
 * Produces four lines per receipt; a blank merchant is shown as "Не указан".
 */
private fun receiptReportLines(number: Int, receipt: Receipt): List<String> = listOf(
    "$number. ${receipt.title}",
    "Магазин: ${receipt.merchant.ifBlank { "Не указан" }}. Категория: ${receipt.category}.",
    "Покупка: ${dateLabel(receipt.purchased)}. Сумма: ${receipt.amountKopeks?.let(::money) ?: "Не указана"}.",
    "Гарантия до: ${receipt.warrantyUntil?.let(::dateLabel) ?: "Не указана"}.",
)

/**
 * Writes lines with an 11-point paint on 595×842-point pages. A page is only started when the
 * first line is drawn. Baselines start at 44 and step by 16, and a new page begins once y passes
 * 784, so a page holds 47 lines (the last baseline is 780). Each page gets a numbered footer at
 * 815.
 */
private fun receiptTextPdf(lines: List<String>): ByteArray {
    val document = PdfDocument()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ReportNavy.toArgb(); textSize = 11f }
    val pageWidth = 595
    val pageHeight = 842
    val margin = 38f
    // This gives a usable text width of 595 − 76 = 519 points, which the wrapping compares
    // against.
    val width = pageWidth - margin * 2
    var pageNumber = 0
    var page: PdfDocument.Page? = null
    var y = 44f
    // Stamps the footer and finishes the open page. If no page is open, it only clears the
    // reference.
    fun finishPage() {
        page?.let {
            it.canvas.drawText("Папка чеков · $pageNumber", margin, 815f, paint)
            document.finishPage(it)
        }
        page = null
    }
    fun startPage() {
        pageNumber += 1
        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        y = 44f
    }
    fun line(text: String) {
        if (page == null) startPage()
        // The check runs before drawing, so the line that would cross the limit goes to the top of
        // a fresh page.
        if (y > 784f) {
            finishPage()
            startPage()
        }
        page!!.canvas.drawText(text, margin, y, paint)
        y += 16f
    }
    try {
        lines.forEach { source ->
            if (source.isEmpty()) {
                // An empty entry still uses one 16-point step, which gives the blank gaps between
                // sections.
                line("")
                return@forEach
            }
            // Control characters become spaces, so they turn into word breaks in the split below.
            val safeSource = source.map { character -> if (character.isISOControl()) ' ' else character }.joinToString("")
            // Wraps by words; a word wider than the line is broken by characters.
            var current = ""
            // Splitting on single spaces turns consecutive spaces into empty words, and these add
            // spaces to the candidate line.
            safeSource.split(' ').forEach { word ->
                val candidate = if (current.isEmpty()) word else "$current $word"
                // Words are added greedily for as long as the measured line fits the width.
                if (paint.measureText(candidate) <= width) {
                    current = candidate
                } else {
                    if (current.isNotEmpty()) line(current)
                    current = ""
                    // When a word is wider than the line, it is broken character by character; the
                    // character that overflows starts the next line.
                    word.forEach { symbol ->
                        val longCandidate = "$current$symbol"
                        if (paint.measureText(longCandidate) > width) {
                            line(current)
                            current = ""
                        }
                        current += symbol
                    }
                }
            }
            // Flushes what remains, so every non-empty entry ends with at least one drawn line.
            line(current)
        }
        finishPage()
        // The last page must be finished before writeTo, because PdfDocument refuses to write
        // while a page is open.
        return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
    } finally {
        // Closing in finally releases the document even if drawing or writing throws.
        document.close()
    }
}
