/*
 * Holds each composable lambda the main screen uses as one fixed value, so every use passes the
 * same instance. The app entry is a chain of three of them: proShellApp hands themedReceiptApp to
 * ProShell, and themedReceiptApp wraps receiptApp, which calls ReceiptApp, in a light Material 3
 * theme. The remaining values are button contents, dialog titles and bodies, icons and field
 * labels in Russian. RowScope lambdas fill button slots, and plain ones fill title, text, label,
 * placeholder or icon slots. None of them keeps state.
 */
package store.tastyplay.receiptbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivity {
    val receiptApp: @Composable () -> Unit = { ReceiptApp() }

    /**
     * Only these six color roles are set (primary Navy with white on it, secondary Coral,
     * background Peach, white surface with Ink text). Every other role keeps the lightColorScheme
     * defaults.
     */
    val themedReceiptApp: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = Navy,
                onPrimary = Color.White,
                secondary = Coral,
                background = Peach,
                surface = Color.White,
                onSurface = Ink
            ),
            content = receiptApp
        )
    }

    /**
     * ProShell receives the already-themed app as its content, so whatever ProShell draws around
     * it sits outside this theme.
     */
    val proShellApp: @Composable () -> Unit = { ProShell(themedReceiptApp) }

    /**
     * Parts of the replace-archive dialog: confirm and cancel button texts, a title, and a body
     * warning that current records and attachments are replaced by the ZIP copy's contents.
     */
    val replaceButtonText: @Composable RowScope.() -> Unit = { Text("Заменить") }
    val replaceCancelText: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val replaceArchiveTitle: @Composable () -> Unit = { Text("Заменить архив?") }
    val replaceArchiveText: @Composable () -> Unit =
        { Text("Текущие записи и вложения заменятся содержимым ZIP-копии. Сначала сохраните текущую копию, если она нужна.") }
    /**
     * The confirm text is drawn in Coral, as are the other delete actions further down. The body
     * says the record and its attachment leave the device, while a separately saved ZIP copy
     * stays.
     */
    val deleteConfirmText: @Composable RowScope.() -> Unit = { Text("Удалить", color = Coral) }
    val deleteCancelText: @Composable RowScope.() -> Unit = { Text("Отмена") }
    val deleteReceiptTitle: @Composable () -> Unit = { Text("Удалить чек?") }
    val deleteReceiptText: @Composable () -> Unit =
        { Text("Запись и её вложение будут удалены с устройства. Отдельно сохранённая ZIP-копия останется.") }

    /**
     * The icon has no contentDescription because the bold text next to it already names the
     * action. The 8 dp spacer separates the icon from the label.
     */
    val addReceiptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Добавить чек", fontWeight = FontWeight.Bold)
    }

    val restoreBackupButtonText: @Composable RowScope.() -> Unit = { Text("Восстановить копию") }

    /**
     * Icon-only buttons like this one have no visible text, so the contentDescription is their
     * only accessible label. All of them are tinted Navy.
     */
    val saveBackupIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Download, contentDescription = "Сохранить копию", tint = Navy) }

    val restoreBackupIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.UploadFile, contentDescription = "Восстановить копию", tint = Navy) }

    val proReportsButtonText: @Composable RowScope.() -> Unit = { Text("Отчёты PDF/CSV и сроки · PRO") }
    val searchPlaceholder: @Composable () -> Unit = { Text("Поиск по названию, магазину, заметке") }

    val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, contentDescription = null) }

    val allFilterLabel: @Composable () -> Unit = { Text("Все") }
    val warrantySoonFilterLabel: @Composable () -> Unit = { Text("Гарантия скоро") }

    /**
     * backIcon and closeIcon below use the same Close glyph and differ only in their spoken
     * description.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Close, contentDescription = "Назад", tint = Navy) }

    val editIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Edit, contentDescription = "Изменить", tint = Navy) }

    /**
     * This is the icon-plus-text variant with a 6 dp gap. deleteEntryButtonText at the end holds
     * the same Coral wording without the icon.
     */
    val deleteEntryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, contentDescription = null, tint = Coral)
        Spacer(Modifier.width(6.dp))
        Text("Удалить запись", color = Coral)
    }

    val closeIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = Navy) }

    /**
     * The asterisk in the title and category labels is part of the label string itself. The store
     * and amount labels have none, and the amount label carries the ruble sign.
     */
    val titleLabel: @Composable () -> Unit = { Text("Что купили *") }
    val storeLabel: @Composable () -> Unit = { Text("Магазин или продавец") }
    val categoryLabel: @Composable () -> Unit = { Text("Категория *") }
    val amountLabel: @Composable () -> Unit = { Text("Сумма, ₽") }

    val noWarrantyButtonText: @Composable RowScope.() -> Unit = { Text("Без срока гарантии") }
    val openFileButtonText: @Composable RowScope.() -> Unit = { Text("Открыть файл") }

    val removeAttachmentButtonText: @Composable RowScope.() -> Unit = { Text("Убрать вложение", color = Coral) }

    val noteLabel: @Composable () -> Unit = { Text("Заметка") }

    val saveReceiptButtonText: @Composable RowScope.() -> Unit =
        { Text("Сохранить чек", fontWeight = FontWeight.Bold) }

    val deleteEntryButtonText: @Composable RowScope.() -> Unit = { Text("Удалить запись", color = Coral) }
}
