/*
 * Keeps one ProController per activity and a revision counter stored in Compose int state, so
 * composables that read it are recomposed when it changes. install must run before show, because
 * show does nothing for an activity with no controller. guard asks ProPurchase on every call
 * instead of caching the result.
 */
package store.tastyplay.receiptbox

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap

// ── Контроллеры PRO на каждый экран + синглтон ──────────────────────
object ProUi {
    private val revisionState = mutableIntStateOf(0)
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision: Int
        get() = revisionState.intValue
        set(value) {
            revisionState.intValue = value
        }
    fun install(activity: ComponentActivity) {
        // A repeat call for the same activity keeps the controller that is already there.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }
    fun release(activity: ComponentActivity) {
        // Without this call, the map keeps a strong reference to the activity.
        controllers.remove(activity)
    }
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }
    // Выполняет action при активном PRO, иначе показывает подсказку и экран покупки.
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action()
        else { Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show(); show(activity) }
    }
}
