/*
 * Keeps a ledger of receipts as one JSON file in app storage and stores attached images or PDFs
 * under UUID names in a receipts folder. read and decode turn the file into a ReceiptLedger and
 * reject the whole ledger if any record breaks a limit. encode and save write it back through
 * AtomicFile, so a failed write leaves the previous file in place. importAttachment copies picked
 * content into the folder, and exportArchive and restoreArchive carry the JSON plus every
 * referenced attachment through a zip, with restore staging entries in the cache before replacing
 * anything.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object ReceiptStore {
    private const val MAX_RECORDS = 400
    private const val MAX_JSON_BYTES = 2L * 1024L * 1024L
    private const val MAX_FILE_BYTES = 20L * 1024L * 1024L
    private const val MAX_ARCHIVE_BYTES = 250L * 1024L * 1024L
    /**
     * Accepts only 36 lowercase hex or hyphen characters plus one known extension, so a name
     * cannot contain path separators and attachmentFile always resolves inside the receipts
     * folder.
     */
    private val fileNamePattern = Regex("[0-9a-f-]{36}\\.(jpg|png|webp|pdf)")
    private val allowedMimeTypes = setOf("image/jpeg", "image/png", "image/webp", "application/pdf")

    private fun ledgerFile(context: Context) = AtomicFile(File(context.filesDir, "receipt-ledger.json"))
    private fun receiptDir(context: Context): File = File(context.filesDir, "receipts").apply(File::mkdirs)

    /**
     * Returns null for any name that fails the pattern, so names taken from decoded or archived
     * data can be passed straight in.
     */
    fun attachmentFile(context: Context, name: String): File? =
        name.takeIf { it.matches(fileNamePattern) }?.let { File(receiptDir(context), it) }

    /**
     * Returns an empty ledger when no file exists yet, and null when the file is too large or
     * fails decode, so callers can tell an unsaved ledger from an unreadable one.
     */
    fun read(context: Context): ReceiptLedger? {
        val file = ledgerFile(context)
        if (!file.baseFile.exists()) return ReceiptLedger()
        return runCatching {
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            file.openRead().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size is checked before each write, so the buffer never exceeds 2 MiB.
                    // For example, 2,090,000 bytes already read plus a full 16 KiB chunk fails
                    // here, and read returns null.
                    require(bytes.size().toLong() + read <= MAX_JSON_BYTES)
                    bytes.write(buffer, 0, read)
                }
            }
            decode(bytes.toString(Charsets.UTF_8.name()))
        }.getOrNull()
    }

    fun save(context: Context, ledger: ReceiptLedger): Boolean {
        // An oversized ledger is refused rather than cut down, which keeps save within the same
        // limits decode enforces.
        if (ledger.receipts.size > MAX_RECORDS) return false
        val bytes = encode(ledger).toByteArray(Charsets.UTF_8)
        if (bytes.size.toLong() > MAX_JSON_BYTES) return false
        val file = ledgerFile(context)
        var output: FileOutputStream? = null
        // finishWrite commits the new file. On any exception, failWrite discards the partial write
        // and the old ledger stays readable.
        return try { output = file.startWrite(); output.write(bytes); file.finishWrite(output); true }
        catch (_: Exception) { output?.let(file::failWrite); false }
    }

    /**
     * Absent optional values are written as JSON null, which decode tests with isNull. Dates are
     * written as LocalDate ISO text.
     */
    fun encode(ledger: ReceiptLedger): String = JSONObject()
        .put("schema", 1)
        .put("receipts", JSONArray().apply {
            ledger.receipts.forEach { receipt -> put(JSONObject()
                .put("id", receipt.id)
                .put("title", receipt.title)
                .put("merchant", receipt.merchant)
                .put("category", receipt.category)
                .put("purchased", receipt.purchased.toString())
                .put("amountKopeks", receipt.amountKopeks ?: JSONObject.NULL)
                .put("warrantyUntil", receipt.warrantyUntil?.toString() ?: JSONObject.NULL)
                .put("note", receipt.note)
                .put("attachment", receipt.attachment ?: JSONObject.NULL)
                .put("mimeType", receipt.mimeType ?: JSONObject.NULL)) }
        }).toString()

    fun decode(raw: String): ReceiptLedger? = runCatching {
        // Every failed require or JSON lookup throws inside runCatching, so a single bad record
        // makes the whole decode return null.
        val root = JSONObject(raw); require(root.getInt("schema") == 1)
        val array = root.getJSONArray("receipts"); require(array.length() <= MAX_RECORDS)
        // After mapping, ids must also be unique: the distinct id count has to equal the record
        // count.
        ReceiptLedger((0 until array.length()).map { index -> val item = array.getJSONObject(index)
            val id = item.getString("id"); require(runCatching { UUID.fromString(id) }.isSuccess)
            val title = item.getString("title").trim(); val merchant = item.getString("merchant").trim(); val category = item.getString("category").trim(); val note = item.getString("note").trim()
            // Strings are trimmed before these checks, so a title made only of spaces has length 0
            // and is rejected.
            require(title.length in 1..100 && merchant.length <= 100 && category.length in 1..60 && note.length <= 1000)
            val purchased = LocalDate.parse(item.getString("purchased")); require(purchased.year in 2000..2100)
            val amount = if (item.isNull("amountKopeks")) null else item.getLong("amountKopeks").also { require(it in 0..100_000_000_000L) }
            val warranty = if (item.isNull("warrantyUntil")) null else LocalDate.parse(item.getString("warrantyUntil")).also { require(!it.isBefore(purchased) && it.year <= 2100) }
            val attachment = if (item.isNull("attachment")) null else item.getString("attachment")
            val mime = if (item.isNull("mimeType")) null else item.getString("mimeType")
            // An attachment needs a pattern-valid name and an allowed MIME type. The next check
            // makes the two either both present or both absent.
            require(attachment == null || (attachment.matches(fileNamePattern) && mime in allowedMimeTypes))
            require((attachment == null) == (mime == null))
            Receipt(id, title, merchant, category, purchased, amount, warranty, note, attachment, mime) })
            .apply { require(receipts.map { it.id }.distinct().size == receipts.size) }
    }.getOrNull()

    fun importAttachment(context: Context, uri: Uri): Attachment? {
        // The type comes from the content resolver, not from the file bytes. An unknown or missing
        // type returns null before anything is written.
        val mime = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT) ?: return null
        val extension = when (mime) { "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "application/pdf" -> "pdf"; else -> return null }
        val name = "${UUID.randomUUID()}.$extension"; val target = attachmentFile(context, name) ?: return null
        return try {
            // The folder total is measured once before copying. The copy fails once the file alone
            // passes 20 MiB, or once it plus existing files passes 240 MiB.
            val existing = receiptDir(context).listFiles()?.sumOf(File::length) ?: 0L
            var size = 0L
            context.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) { val read = input.read(buffer); if (read < 0) break; size += read
                    require(size <= MAX_FILE_BYTES && existing + size <= 240L * 1024L * 1024L)
                    output.write(buffer, 0, read) }
                // Empty sources are rejected too. Every require throws into the catch, which
                // deletes the partial target.
                require(size > 0)
            } } ?: error("Не удалось прочитать файл")
            Attachment(name, mime)
        } catch (_: Exception) { target.delete(); null }
    }

    fun deleteAttachment(context: Context, name: String?) { name?.let { attachmentFile(context, it)?.delete() } }

    fun exportArchive(context: Context, uri: Uri, ledger: ReceiptLedger): Boolean {
        // distinct makes an attachment shared by several receipts go into the zip only once. Any
        // invalid name makes the whole export return false.
        val files = ledger.receipts.mapNotNull { it.attachment }.distinct().map { attachmentFile(context, it) ?: return false }
        // Each file must exist and hold between 1 byte and 20 MiB, with at most 250 MiB in total.
        // These match the limits restoreArchive enforces.
        if (files.any { !it.isFile || it.length() !in 1..MAX_FILE_BYTES } || files.sumOf(File::length) > MAX_ARCHIVE_BYTES) return false
        // The zip is built in the cache first, so the destination is opened only after the archive
        // is complete. finally removes the temp file on every path.
        val temp = File(context.cacheDir, "receipt-export-${UUID.randomUUID()}.zip")
        return try {
            ZipOutputStream(temp.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry("receipt-ledger.json")); zip.write(encode(ledger).toByteArray(Charsets.UTF_8)); zip.closeEntry()
                files.forEach { file -> zip.putNextEntry(ZipEntry("files/${file.name}")); file.inputStream().use { it.copyTo(zip) }; zip.closeEntry() }
            }
            // "wt" truncates the destination, so a longer file already at the URI is not left with
            // trailing bytes.
            val output = context.contentResolver.openOutputStream(uri, "wt") ?: error("Не удалось записать копию")
            output.use { temp.inputStream().use { input -> input.copyTo(it) } }
            true
        } catch (_: Exception) { false } finally { temp.delete() }
    }

    fun restoreArchive(context: Context, uri: Uri): ReceiptLedger? {
        val staging = File(context.cacheDir, "receipt-restore-${UUID.randomUUID()}").apply { mkdirs() }
        val created = mutableListOf<File>()
        return try {
            var rawLedger: String? = null; val files = mutableMapOf<String, File>(); var total = 0L; var entries = 0
            context.contentResolver.openInputStream(uri)?.buffered()?.use { input -> ZipInputStream(input).use { zip ->
                while (true) { val entry = zip.nextEntry ?: break; entries++; require(entries <= MAX_RECORDS + 1 && !entry.isDirectory)
                    val isLedger = entry.name == "receipt-ledger.json"; val safeName = entry.name.removePrefix("files/")
                    // Only the ledger and pattern-valid files/ entries pass, so a name such as
                    // files/../x is rejected before anything is written.
                    require(isLedger || entry.name.startsWith("files/") && safeName.matches(fileNamePattern))
                    val limit = if (isLedger) MAX_JSON_BYTES else MAX_FILE_BYTES; val target = File(staging, if (isLedger) "ledger.json" else safeName)
                    // A repeated entry name finds its file already staged, and the restore aborts.
                    require(!target.exists()); var entryBytes = 0L; target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) { val read = zip.read(buffer); if (read < 0) break
                            entryBytes += read; total += read
                            // Counts decompressed bytes against two limits: 2 MiB for the ledger
                            // or 20 MiB for each file, and 250 MiB across all entries.
                            require(entryBytes <= limit && total <= MAX_ARCHIVE_BYTES); output.write(buffer, 0, read) }
                    }; require(entryBytes > 0); if (isLedger) rawLedger = target.readText(Charsets.UTF_8) else files[safeName] = target; zip.closeEntry() }
            } } ?: return null
            val decoded = rawLedger?.let(::decode) ?: return null
            // The staged files must be exactly the set the ledger names, with none extra and none
            // missing.
            val required = decoded.receipts.mapNotNull { it.attachment }.toSet(); require(files.keys == required)
            // Each attachment gets a fresh UUID name that keeps its extension, so "…pdf" becomes
            // "<new uuid>.pdf" and does not overwrite current files.
            val names = required.associateWith { "${UUID.randomUUID()}.${it.substringAfterLast('.')}" }
            names.forEach { (old, new) -> val target = attachmentFile(context, new) ?: error("Неверное имя"); files.getValue(old).copyTo(target); created += target }
            val restored = ReceiptLedger(decoded.receipts.map { it.copy(attachment = it.attachment?.let(names::getValue)) })
            // The current ledger is read before saving. If save fails, the catch deletes the
            // copied files and the existing data stays as it was.
            val previous = read(context); require(save(context, restored))
            // Old attachments are deleted only after the new ledger has been saved. The restored
            // receipts point only at the freshly generated names.
            previous?.receipts?.mapNotNull { it.attachment }?.distinct()?.forEach { deleteAttachment(context, it) }
            restored
        } catch (_: Exception) { created.forEach(File::delete); staging.listFiles()?.forEach(File::delete); staging.delete(); null } finally { staging.listFiles()?.forEach(File::delete); staging.delete() }
    }
}
