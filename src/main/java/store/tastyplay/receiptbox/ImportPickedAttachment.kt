/*
 * Forwards the picked Uri to ReceiptStore.importAttachment; chooseAttachment treats a null result
 * as failure.
 */
package store.tastyplay.receiptbox

import android.content.Context
import android.net.Uri

fun importPickedAttachment(
    context: Context,
    uri: Uri
): Attachment? = ReceiptStore.importAttachment(context, uri)
