/*
 * Builds the query parameters for a request named XML_ADDINFO_REQUEST by adding optional info
 * filters after the parameters the base EFARequestGenerator appends. The filters are public
 * mutable properties set before the request is built. A generator passed to the constructor seeds
 * this one, and its filters are copied only when it is also an AddInfoRequestGenerator.
 * appendParameters skips unset filters: empty strings, null dates and empty lists add nothing.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class AddInfoRequestGenerator(requestGenerator: EFARequestGenerator? = null) : EFARequestGenerator(requestGenerator) {
    override val requestName get() = "XML_ADDINFO_REQUEST"

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * The getter falls back to EFARequestGenerator.default while no value has been set here,
         * so setting null restores that fallback.
         */
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }
    }

    var filterPublicationStatus : String = ""
    var filterProviderCode : String = ""
    var filterSourceSystemName : List<String> = listOf()
    var filterOMC : List<String> = listOf()
    var filterOMC_PlaceID : List<String> = listOf()
    var filterInfoID : String = ""
    var filterInfoType : List<String> = listOf()
    var filterValidIntervalStart : DateTime? = null
    var filterValidIntervalEnd : DateTime? = null
    var filterDatePublication : DateTime? = null
    var filterDateValid : DateTime? = null

    init {
        // This is set for every instance, even when seeded from another generator. The lists
        // copied below are the same list instances as the source generator's.
        this.locationServerActive = true
        if (requestGenerator is AddInfoRequestGenerator) {
            this.filterValidIntervalStart = requestGenerator.filterValidIntervalStart
            this.filterValidIntervalEnd = requestGenerator.filterValidIntervalEnd
            this.filterDatePublication = requestGenerator.filterDatePublication
            this.filterDateValid = requestGenerator.filterDateValid
            this.filterPublicationStatus = requestGenerator.filterPublicationStatus
            this.filterProviderCode = requestGenerator.filterProviderCode
            this.filterSourceSystemName = requestGenerator.filterSourceSystemName
            this.filterOMC = requestGenerator.filterOMC
            this.filterOMC_PlaceID = requestGenerator.filterOMC_PlaceID
            this.filterInfoID = requestGenerator.filterInfoID
            this.filterInfoType = requestGenerator.filterInfoType
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        // The base parameters come first, and the filters are appended after them.
        super.appendParameters(efa, builder)

        // Each date is formatted as a two-digit day, two-digit month and four-digit year separated
        // by hyphens.
        filterValidIntervalStart?.let { builder.parameters.append("filterValidIntervalStart", it.format("dd-MM-yyyy")) }
        filterValidIntervalEnd?.let { builder.parameters.append("filterValidIntervalEnd", it.format("dd-MM-yyyy")) }
        filterDatePublication?.let { builder.parameters.append("filterDatePublication", it.format("dd-MM-yyyy")) }
        filterDateValid?.let { builder.parameters.append("filterDateValid", it.format("dd-MM-yyyy")) }
        if (filterPublicationStatus.isNotEmpty()) builder.parameters.append("filterPublicationStatus", filterPublicationStatus)
        if (filterProviderCode.isNotEmpty()) builder.parameters.append("filterProviderCode", filterProviderCode)
        // Each list filter makes one append call per element under the same name, so ["A", "B"]
        // yields filterSourceSystemName twice.
        filterSourceSystemName.forEach { builder.parameters.append("filterSourceSystemName", it) }
        filterOMC.forEach { builder.parameters.append("filterOMC", it) }
        filterOMC_PlaceID.forEach { builder.parameters.append("filterOMC_PlaceID", it) }
        if (filterInfoID.isNotEmpty()) builder.parameters.append("filterInfoID", filterInfoID)
        filterInfoType.forEach { builder.parameters.append("filterInfoType", it) }
    }
}
