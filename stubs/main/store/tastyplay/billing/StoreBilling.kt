// Stand-in for the app store's billing service, which is a host service and is not rebuilt here.
// It answers unpaid: no purchase can be completed through it, and only a test's own call to
// setPaidForTest marks a product as bought.
package store.tastyplay.billing

import java.util.concurrent.ConcurrentHashMap

object StoreBilling {
    private val paid = ConcurrentHashMap.newKeySet<String>()

    /** Whether the store confirms that [product] is bought. */
    fun isPurchased(product: String): Boolean = product in paid

    /** Starts a purchase of [product]; true only when the store confirms it as bought. */
    fun purchase(product: String): Boolean = isPurchased(product)

    fun setPaidForTest(product: String, isPaid: Boolean) {
        if (isPaid) paid += product else paid -= product
    }
}
