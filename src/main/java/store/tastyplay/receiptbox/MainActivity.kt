/*
 * Runs the receipt folder UI. The activity hands Compose a shell, and ReceiptApp holds the ledger,
 * selection, filter and dialog state, then picks one screen per frame: reports, form, detail or
 * list. Each edit or delete calls ReceiptStore.save first and only then updates the in-memory
 * ledger, so a failed save leaves the shown ledger unchanged. Attachment files are imported by the
 * form before saving, and cleanupPending plus the save and delete paths remove files that no
 * receipt references. Backup, restore and report export go through system document launchers,
 * whose callbacks run the work in the composition's coroutine scope.
 */
package store.tastyplay.receiptbox

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ProUi.install runs before the content is set, and ProUi.release runs before super.onDestroy, so
 * the two calls bracket the activity's lifetime.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        setContent(content = ComposableSingletonsMainActivity.proShellApp)
    }

    override fun onDestroy() {
        ProUi.release(this)
        super.onDestroy()
    }
}

/**
 * These colours are internal so other files in the module can use them; Muted is private to this
 * file.
 */
internal val Navy = Color(0xFF20304A)
internal val Coral = Color(0xFFDD6A52)
internal val Peach = Color(0xFFFFF4EC)
internal val Ink = Color(0xFF1D2430)
private val Muted = Color(0xFF687386)

/** An imported attachment: its file name in the receipts directory and its MIME type. */
data class Attachment(val name: String, val mimeType: String)

/**
 * These setters write through the MutableState holder itself, so every composable that reads its
 * value recomposes. Callers pass the holder, not a copy of the value.
 */
fun setLedger(ledgerDelegate: MutableState<ReceiptLedger>, ledger: ReceiptLedger) { ledgerDelegate.value = ledger }
fun setSelected(selectedDelegate: MutableState<Receipt?>, receipt: Receipt?) { selectedDelegate.value = receipt }
fun setCategory(categoryDelegate: MutableState<String>, category: String) { categoryDelegate.value = category }
fun setWarrantyOnly(warrantyOnlyDelegate: MutableState<Boolean>, warrantyOnly: Boolean) { warrantyOnlyDelegate.value = warrantyOnly }

/**
 * The snackbar is shown in a new coroutine rather than awaited, because showSnackbar suspends
 * until the message is dismissed.
 */
fun showMessage(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    scope.launch { snackbar.showSnackbar(message) }
}

/**
 * Deletes the attachment that this form imported, when it is about to be replaced, removed or
 * left unsaved. The saved receipt's own attachment is never deleted here.
 */
fun cleanupPending(original: Receipt?, context: Context, attachmentState: MutableState<String?>) {
    // Example: a receipt is edited with attachment "a" and then given "b". Closing deletes "b". If
    // "a" is left unchanged, nothing is deleted. When original is null, any pending file is
    // deleted.
    val pending = attachmentState.value
    if (pending != null && pending != original?.attachment) ReceiptStore.deleteAttachment(context, pending)
}

/** Opens the attachment in a viewer app; false when there is none. */
private fun openAttachment(context: Context, name: String, mimeType: String?): Boolean {
    // With no file for the name, the caller gets false and shows the same no-app message.
    val file = ReceiptStore.attachmentFile(context, name) ?: return false
    // The authority must match the FileProvider declared for the app, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The read grant lets the viewer read the content URI without any storage permission of its
    // own.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // runCatching turns a missing viewer (ActivityNotFoundException) into false instead of a
    // crash.
    return runCatching { context.startActivity(intent) }.isSuccess
}

@Composable
fun ReceiptApp() {
    val context = LocalContext.current
    // The cast requires the composable to be hosted directly by a ComponentActivity, which
    // ProUi.guard receives.
    val activity = context as ComponentActivity
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The store is read once. A null result means it could not be read: the app then starts with
    // an empty ledger and warns once through the LaunchedEffect below.
    val stored = remember { ReceiptStore.read(context) }
    val ledgerDelegate = remember { mutableStateOf(stored ?: ReceiptLedger()) }
    val selectedDelegate = remember { mutableStateOf<Receipt?>(null) }
    val categoryDelegate = remember { mutableStateOf("Все") }
    val warrantyOnlyDelegate = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var form by remember { mutableStateOf<Receipt?>(null) }
    var formOpen by remember { mutableStateOf(false) }
    var reportsOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the report between onPdf/onCsv and the launcher callback, because the document result
    // carries only the target URI.
    var reportBytes by remember { mutableStateOf(ByteArray(0)) }
    // Captured once, so the list colours and the warranty filter use the first composition's date
    // for as long as this state lives.
    val today = remember { LocalDate.now() }
    val ledger = ledgerDelegate.value
    // Keyed on scope, so the same forwarder is reused across recompositions. It is the message
    // sink passed to the form.
    val forward = remember(scope) { MessageForwarder(scope, snackbar) }
    LaunchedEffect(Unit) {
        if (stored == null) forward("Не удалось прочитать сохранённые записи. Восстановите ZIP-копию.")
    }
    // The callback reads ledgerDelegate.value when the file is chosen rather than the captured
    // ledger, so the latest ledger is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { exportLedger(context, uri, ledgerDelegate.value, scope, snackbar) }
    }
    // Restoring replaces everything, so the chosen URI is only stored here, and the confirmation
    // dialog below decides whether to restore.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> restoreUri = uri }
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) scope.launch { savePdf(context, scope, snackbar, uri, reportBytes) }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { saveCsv(context, scope, snackbar, uri, reportBytes) }
    }
    val selected = selectedDelegate.value
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        val modifier = Modifier.padding(padding)
        // The order of the branches sets the priority: reports, then form, then detail, then list.
        // This is why the form opened from the detail view covers it, and closing the form falls
        // back to that detail.
        when {
            reportsOpen -> {
                // Registered only while reports are shown, so back closes reports before any other
                // handler runs.
                BackHandler { reportsOpen = false }
                ReceiptReportsScreen(
                    ledger,
                    onClose = { reportsOpen = false },
                    onPdf = { bytes, name -> reportBytes = bytes; pdfLauncher.launch(name) },
                    onCsv = { bytes, name -> reportBytes = bytes; csvLauncher.launch(name) },
                    modifier = modifier,
                )
            }
            // A null form means a new receipt. onClose only hides the form; the form value stays
            // as it was.
            formOpen -> ReceiptForm(form, today, forward, modifier, onClose = { formOpen = false }) { saved ->
                val next = ReceiptLedger(if (ledger.receipts.any { it.id == saved.id }) ledger.receipts.map { if (it.id == saved.id) saved else it } else ledger.receipts + saved)
                // The data is persisted first. The old attachment, the ledger state and the
                // selection change only after save returns true. A failure keeps the form open
                // with its input intact.
                if (ReceiptStore.save(context, next)) {
                    // The replaced attachment of the edited receipt is no longer referenced.
                    form?.attachment?.takeIf { it != saved.attachment }?.let { ReceiptStore.deleteAttachment(context, it) }
                    setLedger(ledgerDelegate, next)
                    // Only an edit re-selects the saved copy, so the detail view shows the new
                    // values. A new receipt is added from the list, where nothing is selected, so
                    // the app returns to the list.
                    if (form != null) setSelected(selectedDelegate, saved)
                    formOpen = false
                } else forward("Не удалось сохранить чек. Проверьте место и повторите.")
            }
            selected != null -> ReceiptDetail(
                selected,
                modifier,
                onBack = { setSelected(selectedDelegate, null) },
                onEdit = { form = selected; formOpen = true },
                onOpen = { if (!openAttachment(context, it, selected.mimeType)) forward("Нет приложения, чтобы открыть файл.") },
                onDelete = { confirmDelete = true },
            )
            else -> ReceiptList(
                ledger, today, query, { query = it }, categoryDelegate, warrantyOnlyDelegate, selectedDelegate, modifier,
                onExport = { exportLauncher.launch("papka-chekov-$today.zip") },
                onRestore = { restoreLauncher.launch(arrayOf("application/zip")) },
                onAdd = { form = null; formOpen = true },
                onReports = { ProUi.guard(activity, "Отчёты PDF/CSV") { reportsOpen = true } },
            )
        }
    }
    // The dialog needs a selected receipt. If the selection is cleared, the dialog disappears even
    // while confirmDelete is still true.
    if (confirmDelete && selected != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton({
                    // The removal is saved before the file is deleted. A failed save leaves both
                    // the receipt and its attachment in place.
                    val next = ReceiptLedger(ledger.receipts.filterNot { it.id == selected.id })
                    if (ReceiptStore.save(context, next)) {
                        ReceiptStore.deleteAttachment(context, selected.attachment)
                        setLedger(ledgerDelegate, next)
                        setSelected(selectedDelegate, null)
                    } else forward("Не удалось удалить чек. Повторите.")
                    // Reset on both outcomes, so the dialog closes whether the delete worked or
                    // not.
                    confirmDelete = false
                }, content = ComposableSingletonsMainActivity.deleteConfirmText)
            },
            dismissButton = { TextButton({ confirmDelete = false }, content = ComposableSingletonsMainActivity.deleteCancelText) },
            title = ComposableSingletonsMainActivity.deleteReceiptTitle,
            text = ComposableSingletonsMainActivity.deleteReceiptText,
        )
    }
    restoreUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { restoreUri = null },
            confirmButton = {
                TextButton({
                    // Cleared before launching so the dialog closes at once. restoreLedger gets
                    // the state holders themselves, so it can update them when the coroutine
                    // finishes.
                    restoreUri = null
                    scope.launch {
                        restoreLedger(context, uri, ledgerDelegate, selectedDelegate, categoryDelegate, warrantyOnlyDelegate, scope, snackbar)
                    }
                }, content = ComposableSingletonsMainActivity.replaceButtonText)
            },
            dismissButton = { TextButton({ restoreUri = null }, content = ComposableSingletonsMainActivity.replaceCancelText) },
            title = ComposableSingletonsMainActivity.replaceArchiveTitle,
            text = ComposableSingletonsMainActivity.replaceArchiveText,
        )
    }
}

@Composable
private fun ReceiptList(
    ledger: ReceiptLedger,
    today: LocalDate,
    query: String,
    onQuery: (String) -> Unit,
    categoryDelegate: MutableState<String>,
    warrantyOnlyDelegate: MutableState<Boolean>,
    selectedDelegate: MutableState<Receipt?>,
    modifier: Modifier,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onAdd: () -> Unit,
    onReports: () -> Unit,
) {
    val category = categoryDelegate.value
    val warrantyOnly = warrantyOnlyDelegate.value
    // "Гарантия скоро" keeps what the warranty report lists for 30 days, expired dates included.
    val soon = warrantyRows(ledger.receipts, today, 30).map { it.id }.toSet()
    // The query is trimmed, and an empty query matches everything. Otherwise it is a
    // case-insensitive substring match over title, merchant and note. Example: "чай" matches the
    // title "Чайник".
    val words = query.trim()
    val receipts = ledger.receipts
        .filter { category == "Все" || it.category == category }
        .filter { !warrantyOnly || it.id in soon }
        .filter { receipt -> words.isEmpty() || listOf(receipt.title, receipt.merchant, receipt.note).any { it.contains(words, ignoreCase = true) } }
        .sortedWith(ThenByTitle(PurchasedDescending()))
    Column(modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 12.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Папка чеков", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text("Чеки, вложения и сроки гарантии", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onExport, content = ComposableSingletonsMainActivity.saveBackupIcon)
            IconButton(onRestore, content = ComposableSingletonsMainActivity.restoreBackupIcon)
        }
        Button(onAdd, Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivity.addReceiptButtonContent)
        OutlinedButton(onReports, Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivity.proReportsButtonText)
        OutlinedTextField(
            query, onQuery, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = ComposableSingletonsMainActivity.searchPlaceholder,
            leadingIcon = ComposableSingletonsMainActivity.searchIcon,
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            FilterChip(category == "Все", { setCategory(categoryDelegate, "Все") }, ComposableSingletonsMainActivity.allFilterLabel)
            // There is one chip per category present in the ledger, with duplicates removed and
            // sorted. "Все" is a separate chip that lifts the category filter.
            ledger.receipts.map { it.category }.distinct().sorted().forEach { name ->
                FilterChip(category == name, { setCategory(categoryDelegate, name) }, { Text(name) })
            }
            // This chip toggles and combines with the category filter. Both must pass for a
            // receipt to be listed.
            FilterChip(warrantyOnly, { setWarrantyOnly(warrantyOnlyDelegate, !warrantyOnly) }, ComposableSingletonsMainActivity.warrantySoonFilterLabel)
        }
        // An empty ledger invites adding or restoring. A non-empty ledger that the filters empty
        // out asks the user to change the search instead.
        if (receipts.isEmpty()) {
            if (ledger.receipts.isEmpty()) {
                EmptyState("Чеков пока нет. Добавьте первую покупку или восстановите ZIP-копию.")
                OutlinedButton(onRestore, content = ComposableSingletonsMainActivity.restoreBackupButtonText)
            } else {
                EmptyState("Ничего не найдено. Измените поиск или фильтр.")
            }
        } else {
            // Called directly: the compiled class lacks the erased Function4 bridge that items() would use.
            val itemContent = ReceiptItemContent(receipts, today, selectedDelegate)
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by receipt id, so a row keeps its identity when the filter or
                // sort moves it.
                items(
                    receipts.size,
                    key = ItemKeyLookup({ (it as Receipt).id }, receipts),
                    contentType = ItemContentTypeLookup(ItemsNullKey, receipts),
                    itemContent = { itemContent(this, it) },
                )
            }
        }
    }
}

@Composable
fun EmptyState(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = Muted, style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun ReceiptCard(receipt: Receipt, today: LocalDate, onClick: () -> Unit) {
    // The whole card is the click target that reports the tap to the caller.
    Card(onClick, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(4.dp)) {
            Text(receipt.title, color = Navy, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining. Example: with no merchant only the category
            // shows, with no " · " separator.
            Text(listOf(receipt.merchant, receipt.category).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, style = MaterialTheme.typography.bodySmall)
            Text("${dateLabel(receipt.purchased)} · ${receipt.amountKopeks?.let(::money) ?: "Сумма не указана"}", color = Ink)
            receipt.warrantyUntil?.let { until ->
                val text = if (until.isBefore(today)) "Гарантия истекла ${dateLabel(until)}" else "Гарантия до ${dateLabel(until)}"
                // Coral marks any date up to today plus 30 days, expired ones included. Example:
                // today+30 is Coral and today+31 is Muted.
                Text(text, color = if (until.isAfter(today.plusDays(30))) Muted else Coral)
            }
            if (receipt.attachment != null) Text("Есть вложение", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun ReceiptDetail(
    receipt: Receipt,
    modifier: Modifier,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpen: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // Back leaves the detail view for the list, the same as the back icon.
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            IconButton(onBack, content = ComposableSingletonsMainActivity.backIcon)
            IconButton(onEdit, content = ComposableSingletonsMainActivity.editIcon)
        }
        Text(receipt.title, color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // Blank or missing values show a placeholder instead of an empty line. The note line is
        // omitted when blank.
        DetailLine("Магазин", receipt.merchant.ifBlank { "Не указан" })
        DetailLine("Категория", receipt.category)
        DetailLine("Сумма", receipt.amountKopeks?.let(::money) ?: "Не указана")
        DetailLine("Дата покупки", dateLabel(receipt.purchased))
        DetailLine("Гарантия до", receipt.warrantyUntil?.let(::dateLabel) ?: "Без срока гарантии")
        if (receipt.note.isNotBlank()) DetailLine("Заметка", receipt.note)
        receipt.attachment?.let { name ->
            OutlinedButton({ onOpen(name) }, content = ComposableSingletonsMainActivity.openFileButtonText)
        }
        TextButton(onDelete, content = ComposableSingletonsMainActivity.deleteEntryButtonContent)
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(label, color = Muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = Ink)
    }
}

/**
 * Null when ReceiptStore.decode would take the receipt, else what to tell the user. The last check
 * runs the receipt through encode and decode, so a saved ledger always reads back.
 */
internal fun receiptProblem(receipt: Receipt, amountText: String): String? = when {
    receipt.title.isEmpty() -> "Укажите, что купили."
    receipt.category.isEmpty() -> "Укажите категорию."
    // A blank amount is allowed and stays null. Text that parseMoney rejects is an error, not a
    // silently missing sum.
    amountText.isNotBlank() && receipt.amountKopeks == null -> "Сумма указана неверно: например, 1 234,50."
    // Equal purchase and warranty dates pass; only a strictly earlier warranty date is refused.
    receipt.warrantyUntil?.isBefore(receipt.purchased) == true -> "Гарантия не может закончиться раньше покупки."
    ReceiptStore.decode(ReceiptStore.encode(ReceiptLedger(listOf(receipt)))) == null ->
        "Проверьте поля: название до 100 символов, магазин до 100, категория до 60, заметка до 1000; годы с 2000 по 2100."
    else -> null
}

@Composable
private fun ReceiptForm(
    original: Receipt?,
    today: LocalDate,
    forward: (String) -> Unit,
    modifier: Modifier,
    onClose: () -> Unit,
    onSave: (Receipt) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(original?.title.orEmpty()) }
    var merchant by remember { mutableStateOf(original?.merchant.orEmpty()) }
    var category by remember { mutableStateOf(original?.category.orEmpty()) }
    // Kopeks are shown with two decimals and a comma. Example: 123450 becomes "1234.50" and then
    // "1234,50".
    var amount by remember { mutableStateOf(original?.amountKopeks?.let { BigDecimal.valueOf(it, 2).toPlainString().replace('.', ',') }.orEmpty()) }
    // A new receipt starts with today's purchase date and no warranty.
    var purchased by remember { mutableStateOf(original?.purchased ?: today) }
    var warranty by remember { mutableStateOf(original?.warrantyUntil) }
    var note by remember { mutableStateOf(original?.note.orEmpty()) }
    // Attachment and MIME type live in state holders rather than delegated vars, so cleanupPending
    // and chooseAttachment can read and write them.
    val attachmentState = remember { mutableStateOf(original?.attachment) }
    val mimeTypeState = remember { mutableStateOf(original?.mimeType) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // While an import runs, this flag disables both the picker button and Save, so a receipt can't
    // be saved with an attachment still being imported.
    val busyState = remember { mutableStateOf(false) }
    // A cancelled picker returns null and changes nothing. The import runs in the form's own
    // coroutine scope.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { chooseAttachment(busyState, context, uri, errorState, original, attachmentState, mimeTypeState) }
    }
    fun pickDate(start: LocalDate, onPick: (LocalDate) -> Unit) {
        // DatePickerDialog counts months from 0. Example: March has monthValue 3, so 2 is passed
        // in, and a picked 2 becomes 3 again.
        DatePickerDialog(context, { _, year, month, day -> onPick(LocalDate.of(year, month + 1, day)) }, start.year, start.monthValue - 1, start.dayOfMonth).show()
    }
    // Closing without saving drops an attachment imported here.
    val close = { cleanupPending(original, context, attachmentState); onClose() }
    BackHandler(onBack = close)
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(if (original == null) "Новый чек" else "Изменить чек", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // The close icon shares the back handler's cleanup, so both exits drop an unsaved
            // import.
            IconButton(close, content = ComposableSingletonsMainActivity.closeIcon)
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.titleLabel, singleLine = true)
        OutlinedTextField(merchant, { merchant = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.storeLabel, singleLine = true)
        OutlinedTextField(category, { category = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.categoryLabel, singleLine = true)
        OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.amountLabel, singleLine = true)
        OutlinedButton({ pickDate(purchased) { purchased = it } }, Modifier.fillMaxWidth()) { Text("Дата покупки: ${dateLabel(purchased)}") }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            // The warranty picker opens on the current warranty date, or on the purchase date when
            // there is none.
            OutlinedButton({ pickDate(warranty ?: purchased) { warranty = it } }, Modifier.weight(1f)) {
                Text(warranty?.let { "Гарантия до: ${dateLabel(it)}" } ?: "Указать срок гарантии")
            }
            if (warranty != null) TextButton({ warranty = null }, content = ComposableSingletonsMainActivity.noWarrantyButtonText)
        }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.noteLabel, minLines = 2)
        val attachment = attachmentState.value
        if (attachment == null) {
            // The document picker is limited to these image types and PDF.
            OutlinedButton({ picker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf")) }, enabled = !busyState.value) {
                Text(if (busyState.value) "Файл загружается…" else "Прикрепить фото или PDF")
            }
        } else {
            // Any MIME type other than PDF is labelled as an image.
            Text("Вложение: ${if (mimeTypeState.value == "application/pdf") "PDF" else "изображение"}", color = Ink)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ if (!openAttachment(context, attachment, mimeTypeState.value)) forward("Нет приложения, чтобы открыть файл.") },
                    content = ComposableSingletonsMainActivity.openFileButtonText)
                TextButton({
                    // Only a file imported in this form is deleted here. The original receipt's
                    // file is removed by ReceiptApp, and only after a save that drops it.
                    cleanupPending(original, context, attachmentState)
                    attachmentState.value = null
                    mimeTypeState.value = null
                }, content = ComposableSingletonsMainActivity.removeAttachmentButtonText)
            }
        }
        errorState.value?.let { Text(it, color = Coral) }
        Button({
            // An edit keeps the original id, so the save replaces the entry in place; a new
            // receipt gets a random UUID.
            val receipt = Receipt(
                id = original?.id ?: UUID.randomUUID().toString(),
                title = title.trim(), merchant = merchant.trim(), category = category.trim(), purchased = purchased,
                amountKopeks = parseMoney(amount), warrantyUntil = warranty, note = note.trim(),
                attachment = attachmentState.value, mimeType = mimeTypeState.value,
            )
            // The raw amount text is passed as well, so text that parses to null can be told apart
            // from an empty field.
            val problem = receiptProblem(receipt, amount)
            // Assigning null also clears an earlier error once the input is valid.
            errorState.value = problem
            if (problem == null) onSave(receipt)
        }, Modifier.fillMaxWidth(), enabled = !busyState.value, content = ComposableSingletonsMainActivity.saveReceiptButtonText)
    }
}
