/*
 * Drives the app's main receipt flows end to end under Robolectric, tapping Compose nodes by their
 * Russian labels. Each test seeds the ledger through launch(), acts on the screens, then checks
 * both the UI and what ReceiptStore.read finds on disk. File pickers are answered with
 * answerPicker. Picked files get content URIs from the app's own FileProvider authority. Opened
 * attachments are checked by reading back the ACTION_VIEW intent the activity started.
 * closeLaunched runs after every test; it closes the scenarios and empties FileProvider's root
 * cache.
 */
package store.tastyplay.receiptbox

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.LocalDate
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ReceiptJobsTest {
    /**
     * An empty rule launches no activity itself, because launch() starts MainActivity through
     * ActivityScenario after the ledger is written.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = closeLaunched()

    /**
     * Reads the ledger from disk, not from the screen; the !! fails the test whenever read returns
     * null.
     */
    private fun ledger() = ReceiptStore.read(context)!!.receipts

    /**
     * Polls for up to 5,000 ms until at least one node shows the text, and throws on timeout. It
     * is used for results that appear only after a picker answer or another asynchronous step.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view before clicking, so buttons low in a long form can be reached on
     * the fixed 400 by 900 dp screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A file offered by a picker: the app's own FileProvider gives it a content URI and a type. */
    private fun picked(name: String, bytes: ByteArray): Uri {
        // Writes into filesDir/receipts, the same folder ReceiptStore keeps attachments in, so
        // later listings of that folder also show these sources.
        val file = File(context.filesDir, "receipts").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        // The authority must match the app's FileProvider declaration; the URI's type then comes
        // from the file's extension.
        return FileProvider.getUriForFile(context, "store.tastyplay.receiptbox.files", file)
    }

    private fun viewedBytes(scenario: ActivityScenario<MainActivity>): ByteArray {
        var intent: Intent? = null
        // nextStartedActivity hands over the last intent the app started, so each call checks a
        // fresh open request.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // Without the read-grant flag, the viewer could not open the app's private file behind the
        // content URI.
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves that the URI really serves the attachment
        // bytes.
        return context.contentResolver.openInputStream(intent!!.data!!)!!.use { it.readBytes() }
    }

    @Test
    fun addReceipt() {
        launch()
        rule.onNodeWithText("Добавить чек").performClick()
        // Saving an empty form first must show the required-title error and store nothing.
        click("Сохранить чек")
        rule.onNodeWithText("Укажите, что купили.").assertExists()
        rule.onNodeWithText("Что купили *").performTextInput("Чайник")
        rule.onNodeWithText("Магазин или продавец").performTextInput("Техносила")
        rule.onNodeWithText("Категория *").performTextInput("Кухня")
        // Spaces group thousands and the comma is the decimal sign: 1234 rubles 50 kopeks is
        // stored as 123450.
        rule.onNodeWithText("Сумма, ₽").performTextInput("1 234,50")
        click("Сохранить чек")
        rule.onNodeWithText("Чайник").assertExists()
        val saved = ledger().single()
        assertEquals(listOf("Чайник", "Техносила", "Кухня"), listOf(saved.title, saved.merchant, saved.category))
        assertEquals(123450L, saved.amountKopeks)
        // No date was entered, so the purchase date defaults to today.
        assertEquals(LocalDate.now(), saved.purchased)
    }

    @Test
    fun editReceiptKeepsItsId() {
        val original = receipt("Чайник")
        launch(original)
        rule.onNodeWithText("Чайник").performClick()
        // The detail screen shows the merchant that receipt() derives from the title.
        rule.onNodeWithText("Магазин Чайник").assertExists()
        rule.onNodeWithContentDescription("Изменить").performClick()
        rule.onNodeWithText("Что купили *").performTextClearance()
        rule.onNodeWithText("Что купили *").performTextInput("Электрочайник")
        click("Сохранить чек")
        // Comparing with a copy that changes only the title proves that the id and every other
        // field were kept, and that no second record was added.
        assertEquals(listOf(original.copy(title = "Электрочайник")), ledger())
        rule.onNodeWithText("Электрочайник").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Добавить чек").assertExists()
    }

    @Test
    fun deleteReceiptAsksFirstAndRemovesItsFile() {
        val name = "${UUID.randomUUID()}.png"
        // The attachment is written before launch, so it exists as the receipt's stored file.
        val file = ReceiptStore.attachmentFile(context, name)!!.apply { writeBytes(byteArrayOf(1, 2)) }
        launch(receipt("Чайник", attachment = name))
        rule.onNodeWithText("Чайник").performClick()
        click("Удалить запись")
        rule.onNodeWithText("Удалить чек?").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        // Cancel must leave the ledger untouched.
        assertEquals(1, ledger().size)
        click("Удалить запись")
        rule.onNodeWithText("Удалить").performClick()
        assertTrue(ledger().isEmpty())
        // Deleting the record must also remove its attachment file.
        assertFalse(file.exists())
        rule.onNodeWithText("Чайник").assertDoesNotExist()
    }

    @Test
    fun attachmentIsPickedCheckedReplacedOpenedAndSaved() {
        val scenario = launch()
        rule.onNodeWithText("Добавить чек").performClick()
        rule.onNodeWithText("Что купили *").performTextInput("Телевизор")
        rule.onNodeWithText("Категория *").performTextInput("Техника")
        click("Прикрепить фото или PDF")
        // A text file is refused with the message that lists the allowed types and the 20 MB
        // limit.
        rule.answerPicker(scenario, picked("notes.txt", "text".toByteArray()))
        waitForText("Нужен JPG, PNG, WebP или PDF до 20 МБ.")
        click("Прикрепить фото или PDF")
        rule.answerPicker(scenario, picked("first.png", byteArrayOf(9)))
        waitForText("Открыть файл")
        // The picked sources here have short names. The test expects the app's copy to have a name
        // longer than 36 characters, such as a UUID plus an extension, so this finds only that
        // copy.
        val first = File(context.filesDir, "receipts").listFiles()!!.single { it.name.length > 36 }
        click("Убрать вложение")
        // Removing the attachment deletes the copy at once, before the receipt is saved.
        assertFalse(first.exists())
        click("Прикрепить фото или PDF")
        rule.answerPicker(scenario, picked("photo.png", byteArrayOf(1, 2, 3)))
        waitForText("Открыть файл")
        click("Открыть файл")
        assertArrayEquals(byteArrayOf(1, 2, 3), viewedBytes(scenario))
        click("Сохранить чек")
        val saved = ledger().single()
        // The MIME type saved is the one the content URI reported for photo.png.
        assertEquals("image/png", saved.mimeType)
        assertArrayEquals(byteArrayOf(1, 2, 3), ReceiptStore.attachmentFile(context, saved.attachment!!)!!.readBytes())
    }

    @Test
    fun searchCategoryAndWarrantyFiltersCombine() {
        val today = LocalDate.now()
        launch(
            receipt("Чайник", category = "Кухня", note = "Подарок маме"),
            receipt("Ноутбук", warranty = today.plusDays(30)),
            receipt("Телефон", warranty = today.plusDays(31)),
        )
        // onNode requires exactly one match, so the search field must be the only editable node on
        // the list screen.
        val search = rule.onNode(hasSetTextAction())
        // Upper-case input finds the lower-case note, so the search ignores case and also covers
        // notes.
        search.performTextInput("ПОДАРОК")
        rule.onAllNodesWithText("Чайник").assertCountEquals(1)
        rule.onNodeWithText("Ноутбук").assertDoesNotExist()
        search.performTextClearance()
        // Техника is the default category from receipt(), so the Кухня receipt drops out.
        rule.onNodeWithText("Техника").performClick()
        rule.onNodeWithText("Чайник").assertDoesNotExist()
        rule.onNodeWithText("Телефон").assertExists()
        // With the category still selected, the warranty chip keeps the receipt that ends in 30
        // days and hides the one ending in 31. The filters stack.
        rule.onNodeWithText("Гарантия скоро").performClick()
        rule.onNodeWithText("Ноутбук").assertExists()
        rule.onNodeWithText("Телефон").assertDoesNotExist()
    }

    @Test
    fun backupIsSavedAndRestoredOverOtherReceipts() {
        val name = "${UUID.randomUUID()}.png"
        ReceiptStore.attachmentFile(context, name)!!.writeBytes(byteArrayOf(7, 7))
        var scenario = launch(receipt("Чайник", attachment = name), receipt("Ноутбук"))
        // The archive goes to cacheDir, and the picker is answered with a plain file URI.
        val zip = File(context.cacheDir, "backup.zip")
        rule.onNodeWithContentDescription("Сохранить копию").performClick()
        rule.answerPicker(scenario, Uri.fromFile(zip))
        waitForText("Копия с файлами сохранена")
        // The first app is closed before the next launch overwrites the ledger with a different
        // receipt.
        closeLaunched()
        scenario = launch(receipt("Пылесос"))
        rule.onNodeWithContentDescription("Восстановить копию").performClick()
        rule.answerPicker(scenario, Uri.fromFile(zip))
        rule.onNodeWithText("Заменить архив?").assertExists()
        rule.onNodeWithText("Заменить").performClick()
        // The message counts the restored records, 2 here.
        waitForText("Архив восстановлен: 2 записей")
        rule.onNodeWithText("Пылесос").assertDoesNotExist()
        // The restored records replace the existing ones rather than merging with them.
        assertEquals(setOf("Чайник", "Ноутбук"), ledger().map { it.title }.toSet())
        rule.onNodeWithText("Чайник").performClick()
        click("Открыть файл")
        // The attachment bytes came back from the archive and open through the same view intent.
        assertArrayEquals(byteArrayOf(7, 7), viewedBytes(scenario))
    }
}
