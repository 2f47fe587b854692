/*
 * Builds the query parameters for an EFA stop-zone request from a location name and type, a date
 * and a price level. Settings come from the secondary constructor or are copied from another
 * StopZoneRequestGenerator passed as r. appendParameters writes only these fields plus the
 * inherited outputFormat, skipping nulls and an empty format.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class StopZoneRequestGenerator(r : EFARequestGenerator? = null) : EFARequestGenerator(r) {

    var name_szi: String? = null
    /**
     * Defaults to any, so type_szi is sent even when never set, unless it is assigned null.
     */
    var type_szi: String? = "any"
    var dateTime: DateTime? = null
    var priceLevel: String? = null

    override val requestName = "XML_STOPZONE_REQUEST"

    companion object {
        var default: EFARequestGenerator? = null
            get() = field ?: EFARequestGenerator.default
    }

    constructor(name_szi: String, type_szi: String, dateTime: DateTime, priceLevel: String, generator: EFARequestGenerator?) : this(
        generator
    ) {
        this.name_szi = name_szi
        this.type_szi = type_szi
        this.dateTime = dateTime
        this.priceLevel = priceLevel
    }

    init {
        if (r is StopZoneRequestGenerator) {
            name_szi = r.name_szi
            type_szi = r.type_szi
            priceLevel = r.priceLevel
            dateTime = r.dateTime
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        name_szi?.let { builder.parameters.append("name_szi", it) }
        type_szi?.let { builder.parameters.append("type_szi", it) }
        // The parameter key is lowercase pricelevel, unlike the property name.
        priceLevel?.let { builder.parameters.append("pricelevel", it) }
        dateTime?.let {
            // Only the date part of dateTime is sent, rendered in the EFA's time zone.
            builder.parameters.append("itdDate", it.date(efa.timeZone))
        }
        if (outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
    }

}
