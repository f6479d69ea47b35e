/*
 * A single receipt record. The id defaults to a new random UUID string, and the amount, warranty
 * date, attachment and mime type may be null.
 */
package store.tastyplay.receiptbox

import java.time.LocalDate
import java.util.UUID

data class Receipt(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val merchant: String,
    val category: String,
    val purchased: LocalDate,
    val amountKopeks: Long?,
    val warrantyUntil: LocalDate?,
    val note: String,
    val attachment: String?,
    val mimeType: String?,
)
