/*
 * Builds the query parameters of an EFA "XML_TICKETPRODUCT_REQUEST" from a ticket ID, tariff and
 * date-time. These come from the full constructor, from a TicketTypeRequestGenerator handed in as
 * r, or from direct assignment. appendParameters adds each non-null field, splitting dateTime into
 * date and time strings in the EFA's time zone, then outputFormat if it is not empty.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketProductRequestGenerator(r: EFARequestGenerator? = null): EFARequestGenerator(r){

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * Unless set, this yields EFARequestGenerator.default.
         */
        var default: EFARequestGenerator?
            get()        = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    override val requestName = "XML_TICKETPRODUCT_REQUEST"
    var ticketID: String? = null
    var tariff: String? = null
    var dateTime: DateTime? = null

    init {
        // Only a TicketTypeRequestGenerator source is copied, with its type becoming ticketID; any
        // other generator is only passed on to the base constructor.
        when(r) {
            is TicketTypeRequestGenerator -> {
                this.ticketID = r.type
                this.tariff   = r.tariff
                this.dateTime = r.dateTime
            }
        }
    }

    constructor(
            type: String,
            tariff: String,
            dateTime: DateTime,
            generator: EFARequestGenerator?
    ): this (generator) {
        this.ticketID = type
        this.tariff   = tariff
        this.dateTime = dateTime
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        ticketID?.let { builder.parameters.append("ticketID", it) }
        tariff?.let { builder.parameters.append("tariff", it) }
        dateTime?.let {
            builder.parameters.append("date", it.date(efa.timeZone))
            builder.parameters.append("time", it.time(efa.timeZone))
        }
        if(this.outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", this.outputFormat)
        }
    }
}
