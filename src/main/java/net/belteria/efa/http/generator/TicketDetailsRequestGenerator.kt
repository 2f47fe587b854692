/*
 * Builds the query parameters for an EFA ticket-details request that identifies a ticket by ID,
 * tariff, optional relation ID and a date and time. Values come from the secondary constructor or
 * are copied from another TicketDetailsRequestGenerator passed as r. appendParameters appends only
 * non-null fields and a non-empty outputFormat.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketDetailsRequestGenerator(r : EFARequestGenerator? = null) : EFARequestGenerator(r) {

    var ticketID: String? = null
    var tariff: String? = null
    var dateTime: DateTime? = null
    var relationId: String? = null

    override val requestName = "XML_TICKETDETAILS_REQUEST"

    companion object {
        var default: EFARequestGenerator? = null
            get() = field ?: EFARequestGenerator.default
    }

    /**
     * Because generator follows the defaulted relationId and has no default itself, leaving out
     * relationId requires passing generator as a named argument.
     */
    constructor(ticketID: String, tariff: String, dateTime: DateTime, relationId: String? = null, generator: EFARequestGenerator?) : this(generator) {
        this.ticketID = ticketID
        this.tariff = tariff
        this.dateTime = dateTime
        this.relationId = relationId
    }

    init {
        if (r is TicketDetailsRequestGenerator) {
            ticketID = r.ticketID
            tariff = r.tariff
            dateTime = r.dateTime
            relationId = r.relationId
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        ticketID?.let { builder.parameters.append("ticketID", it) }
        tariff?.let { builder.parameters.append("tariff", it) }
        // The key is relationID with a capital D, unlike the property.
        relationId?.let { builder.parameters.append("relationID", it) }
        // Date and time are both rendered in efa.timeZone, so one DateTime can produce different
        // values for EFA instances in different zones.
        dateTime?.let {
            builder.parameters.append("date", it.date(efa.timeZone))
            builder.parameters.append("time", it.time(efa.timeZone))
        }
        if (outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
    }

}
