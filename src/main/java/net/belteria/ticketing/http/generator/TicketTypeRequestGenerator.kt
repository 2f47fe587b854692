/*
 * Builds the query parameters of an EFA "XML_TICKETTYPE_REQUEST" from a type, tariff and
 * date-time. Values come from another TicketTypeRequestGenerator passed as r, from the full
 * constructor, or from direct assignment. appendParameters writes the non-null ones, with dateTime
 * split into date and time in the EFA's time zone, followed by outputFormat when it is not empty.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketTypeRequestGenerator(r: EFARequestGenerator? = null): EFARequestGenerator(r){

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * Unless set, this yields EFARequestGenerator.default.
         */
        var default: EFARequestGenerator?
            get()        = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    override val requestName = "XML_TICKETTYPE_REQUEST"
    var type: String? = null
    var tariff: String? = null
    var dateTime: DateTime? = null

    init {
        when(r) {
            is TicketTypeRequestGenerator -> {
                this.type     = r.type
                this.tariff   = r.tariff
                this.dateTime = r.dateTime
            }
        }
    }

    /**
     * Because this delegates to the primary constructor, values copied from a
     * TicketTypeRequestGenerator in generator are replaced by these three arguments.
     */
    constructor(
            type: String,
            tariff: String,
            dateTime: DateTime,
            generator: EFARequestGenerator?
    ): this (generator) {
        this.type     = type
        this.tariff   = tariff
        this.dateTime = dateTime
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        type?.let { builder.parameters.append("type", it) }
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
