/*
 * Builds the query parameters of an EFA "XML_TARIFFAREA_REQUEST" from optional ticket, tariff,
 * price level, date and start tariff area fields. These fields are copied from another
 * TariffAreaRequestGenerator passed as r, set through the full constructor, or assigned directly.
 * appendParameters writes each non-null field to the URL builder. Only the calendar date of
 * dateTime is sent, formatted in the EFA's time zone.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TariffAreaRequestGenerator(r: EFARequestGenerator? = null): EFARequestGenerator(r){

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * Falls back to EFARequestGenerator.default until a value is set here; assigning null
         * restores that fallback.
         */
        var default: EFARequestGenerator?
            get()        = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    override val requestName = "XML_TARIFFAREA_REQUEST"
    var ticketID: String? = null
    var tariff: String? = null
    var dateTime: DateTime? = null
    var priceLevel: String? = null
    var startTariffArea: String? = null

    init {
        when(r) {
            is TariffAreaRequestGenerator -> {
                this.ticketID = r.ticketID
                this.tariff   = r.tariff
                this.dateTime = r.dateTime
                this.priceLevel = r.priceLevel
                this.startTariffArea = r.startTariffArea
            }
        }
    }

    /**
     * The primary constructor runs first, so fields copied from a TariffAreaRequestGenerator
     * passed as generator are then overwritten by these arguments, and startTariffArea may still
     * end up null.
     */
    constructor(
            type: String,
            tariff: String,
            dateTime: DateTime,
            priceLevel: String,
            startTariffArea: String?,
            generator: EFARequestGenerator?
    ): this (generator) {
        this.ticketID = type
        this.tariff   = tariff
        this.dateTime = dateTime
        this.priceLevel = priceLevel
        this.startTariffArea = startTariffArea
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        ticketID?.let { builder.parameters.append("ticketID", it) }
        tariff?.let { builder.parameters.append("tariff", it) }
        priceLevel?.let { builder.parameters.append("priceLevel", it) }
        dateTime?.let { builder.parameters.append("date", it.date(efa.timeZone)) }
        startTariffArea?.let { builder.parameters.append("startTariffArea", it) }
        // outputFormat comes from the base generator and is appended only when it is not empty.
        if(this.outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", this.outputFormat)
        }
    }
}
