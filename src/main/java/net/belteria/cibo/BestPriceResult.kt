/*
 * Holds a serializable best-price outcome that fromResponse builds from a
 * BestPriceRequest.BestPriceResult, copying each nested ticket into the local OptimizedTicket and
 * ReplacedTicket types. Instances go to and from JSON text through toJson and fromJson, both using
 * `json`.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.cibo.BestPriceRequest

@Serializable
data class BestPriceResult(
    val code: Int,
    val totalPriceReduction: Double,
    val totalPriceCalculatedTicket: Double,
    val optimizedTickets: List<OptimizedTicket>?,
    val notOptimizedTickets: List<ReplacedTicket>?
) {
    fun toJson(): String = json.encodeToString(this)

    @Serializable
    data class OptimizedTicket(
        val priceReduction: Double,
        val replacedTickets: List<ReplacedTicket>,
        val optimizedTicketName: String,
        val optimizedTicketTotalPrice: Double
    )

    @Serializable
    data class ReplacedTicket(
        val id: Long,
        val price: Double
    )

    companion object {
        // These are values to compare against code, and fromResponse takes code from the message
        // text, so a message of "1003" matches CurrentBestPriceCode.
        const val NoValidTicketsToOptimizeCode = 1002
        const val CurrentBestPriceCode = 1003
        const val FinalPricingCode = 1004

        // Any Throwable is caught, so malformed or mismatched input returns null instead of
        // throwing.
        fun fromJson(str: String): BestPriceResult? = try {
            json.decodeFromString(str)
        } catch (e: Throwable) {
            null
        }

        // A null response gives null, and each list field stays null when the matching response
        // list is null instead of becoming empty.
        internal fun fromResponse(response: BestPriceRequest.BestPriceResult?): BestPriceResult? =
            response?.let {
                // A non-numeric message yields code -1
                val tryCode =
                    try {
                        // Padded text also fails here: " 1003" throws and gives -1, while "1003"
                        // gives 1003.
                        response.message.toInt()
                    } catch (e: Throwable) {
                        -1
                    }

                BestPriceResult(
                    code = tryCode,
                    totalPriceReduction = response.totalPriceReduction,
                    totalPriceCalculatedTicket = response.totalPriceCalculatedTicket,
                    optimizedTickets = response.optimizedTickets?.map {
                        OptimizedTicket(
                            priceReduction = it.priceReduction,
                            replacedTickets = it.replacedTickets.map {
                                // ticketOrderId is converted with toLong, so both ticket lists
                                // hold Long ids.
                                ReplacedTicket(
                                    id = it.ticketOrderId.toLong(),
                                    price = it.price
                                )
                            },
                            optimizedTicketName = it.optimizedTicketName,
                            optimizedTicketTotalPrice = it.optimizedTicketTotalPrice
                        )
                    },
                    notOptimizedTickets = response.notOptimizedTickets?.map {
                        // Tickets that were not optimized reuse ReplacedTicket, so they keep only
                        // an id and a price.
                        ReplacedTicket(id = it.ticketOrderId.toLong(), price = it.price)
                    }
                )
            }

    }
}
