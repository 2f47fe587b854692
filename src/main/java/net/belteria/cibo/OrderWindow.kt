/*
 * Holds an order window and moves it between JSON text, through the shared json instance, and the
 * request layer's OrderWindow type.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.OrderWindowRequest

@Serializable
data class OrderWindow(
    val id: Long,
    val start: String,
    val days: Int,
    val active: Boolean,
) {
    fun toJson(): String = json.encodeToString(OrderWindow.serializer(), this)

    companion object {
        // Any Throwable raised while decoding is swallowed and turned into null.
        fun fromJson(str: String): OrderWindow? = try {
            json.decodeFromString<OrderWindow>(str)
        } catch(_: Throwable) {
            null
        }

        internal fun fromRequestData(response: OrderWindowRequest.OrderWindow?): OrderWindow? = response?.let {
            OrderWindow(it.id, it.start, it.days, it.active)
        }
    }
}
