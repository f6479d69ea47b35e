/*
 * Parses and formats money held as whole kopeks, and formats dates, using the Russian locale.
 */
package store.tastyplay.receiptbox

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

fun parseMoney(raw: String): Long? = runCatching {
    val clean = raw.trim().replace(" ", "").replace(",", ".")
    // For example, "12,5" gives 1250 and "1 234.56" gives 123456. "1.234" fails UNNECESSARY
    // rounding, and negative amounts or amounts above the limit fail require, so all of these
    // return null.
    if (clean.isEmpty()) null else BigDecimal(clean).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact().also { require(it in 0..100_000_000_000) }
}.getOrNull()

fun money(kopeks: Long): String {
    // Always shows exactly two fractional digits, so 150 kopeks prints as "1,50 ₽".
    val f = NumberFormat.getNumberInstance(Locale("ru", "RU")).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }
    return "${f.format(BigDecimal(kopeks).movePointLeft(2))} ₽"
}

fun dateLabel(date: LocalDate): String = date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("ru", "RU")))
