/*
 * Wraps a scope and snackbar state as a one-argument function, so callers can pass messages
 * without holding either.
 */
package store.tastyplay.receiptbox

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class MessageForwarder(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) {
        showMessage(scope, snackbar, message)
    }
}
