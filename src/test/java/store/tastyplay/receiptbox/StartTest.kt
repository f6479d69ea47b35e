/*
 * Shared helpers for the Robolectric tests, plus two start-up tests. receipt builds a valid
 * receipt from defaults, and launch saves a ledger through ReceiptStore and opens MainActivity.
 * Every scenario goes into launched, so closeLaunched can close it after the test. answerPicker
 * feeds a result URI to the activity the app started for a result, and waits for Compose before
 * and after.
 */
package store.tastyplay.receiptbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A getter, so each use returns the current test's application context rather than one cached from
 * an earlier test.
 */
internal val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The merchant is derived from the title and the amount is 129900 kopeks. A MIME type is set only
 * when an attachment is given, since decode refuses an attachment without a type.
 */
internal fun receipt(
    title: String,
    purchased: LocalDate = LocalDate.now(),
    category: String = "Техника",
    note: String = "",
    warranty: LocalDate? = null,
    attachment: String? = null,
) = Receipt(
    title = title, merchant = "Магазин $title", category = category, purchased = purchased, amountKopeks = 129900,
    warrantyUntil = warranty, note = note, attachment = attachment, mimeType = attachment?.let { "image/png" },
)

/** Launched activities, closed after each test so that none outlives it. */
internal val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Stores the receipts as the app's ledger, then launches the app. */
internal fun launch(vararg receipts: Receipt): ActivityScenario<MainActivity> {
    // A failed save stops the test before the app starts.
    assertTrue(ReceiptStore.save(context, ReceiptLedger(receipts.toList())))
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Answers the picker that the app started last with [uri]. */
internal fun ComposeTestRule.answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) {
    // Lets the click that opens the picker reach the activity before its started intent is read.
    waitForIdle()
    scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // Returns RESULT_OK with the URI as data, as a document picker would, to the request that
        // was started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    // Waits for the app to handle the result and recompose.
    waitForIdle()
}

internal fun closeLaunched() {
    launched.forEach { it.close() }
    launched.clear()
    // FileProvider keeps its roots for the process; each Robolectric test has a new files dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun close() = closeLaunched()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsStoredReceiptsNewestFirst() {
        // The receipts are 40 and 2 days old; newest first means the newer one's top edge is
        // higher on screen.
        val scenario = launch(
            receipt("Старый чайник", LocalDate.now().minusDays(40)),
            receipt("Новый ноутбук", LocalDate.now().minusDays(2), warranty = LocalDate.now().plusDays(20)),
        )
        val newer = rule.onNodeWithText("Новый ноутбук").getUnclippedBoundsInRoot().top
        val older = rule.onNodeWithText("Старый чайник").getUnclippedBoundsInRoot().top
        assertTrue(newer < older)
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshots").mkdirs()
            // Draws the whole window into a bitmap and writes it as a PNG; PNG is lossless and
            // ignores the quality value.
            File("target/screenshots/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun unreadableLedgerIsToldAndTheAppStarts() {
        // Writes an unparsable ledger directly, bypassing ReceiptStore.save.
        File(context.filesDir, "receipt-ledger.json").writeText("{broken")
        // Launched directly, because launch() would overwrite the broken file; it is still added
        // to launched so that it gets closed.
        launched += ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Не удалось прочитать сохранённые записи. Восстановите ZIP-копию.").assertExists()
        // The app still reaches the list screen after showing the read error.
        rule.onNodeWithText("Добавить чек").assertExists()
    }
}
