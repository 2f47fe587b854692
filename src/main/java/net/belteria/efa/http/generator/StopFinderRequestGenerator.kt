/*
 * Builds the query parameters for an EFA stop-finder request: the place to look up (name_sf,
 * type_sf) plus optional tuning options. Instances come from the companion factories (text, ODV or
 * coordinate), from the secondary constructor, or by copying another generator passed as r, whose
 * stop-finder settings the init block takes over. When the URL is built, appendParameters lets the
 * base class append first and then adds only the options that differ from their defaults.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location

class StopFinderRequestGenerator(r : EFARequestGenerator? = null) : EFARequestGenerator(r) {

    var name : String? = null
    var type : String? = null

    override val requestName = "XML_STOPFINDER_REQUEST"

    /**
     * -1 leaves the limit out of the request; any value of 0 or more is sent, so 0 counts as a
     * real limit.
     */
    var anyMaxSizeHitList = -1
    var maxSizeHitlist = -1

    var anyObjFilter: Int = -1

    /**
     * An empty string keeps each of these filters out of the request.
     */
    var reducedAnyWithoutAddressObjFilter = ""
    var reducedAnyPostcodeObjFilter = ""
    var reducedAnyTooManyObjFilter = ""

    /**
     * Each list element becomes one repeated parameter under the field's name; an empty list adds
     * nothing.
     */
    var w_regPrefAl = listOf<String>()
    var w_regPrefAm = listOf<String>()
    var w_objPrefAm = listOf<String>()

    var r_relInf = listOf<String>()
    var w_relInf = listOf<String>()

    var anyResSort = ""
    var useHouseNumberList: Boolean = false

    companion object {

        /**
         * Reads fall back to EFARequestGenerator.default while this field is null, so assigning
         * null restores the shared default; the factories use this as their default generator.
         */
        var default: EFARequestGenerator? = null
            get() = field ?: EFARequestGenerator.default

        fun fromDefault(name: String, type: String, generator: EFARequestGenerator? = default) = StopFinderRequestGenerator(name, type, generator)

        fun fromDefault(odv: ODV, generator: EFARequestGenerator? = default) = StopFinderRequestGenerator(odv.queryId(), odv.queryType(), generator)

        fun fromTextSearch(name: String, searchStop : Boolean = false, generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            val type = if (searchStop) Location.Type.STOP.efaValue else Location.Type.ANY.efaValue
            return fromDefault(name, type, generator)
        }

        fun fromCoordinate(coord: Coordinate, mapName : String = "MRCV", generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            // The coordinate is packed into the name as x:y:map, e.g. x 10 and y 20 with the
            // default map give 10:20:MRCV, sent with the coordinate type.
            return fromDefault("${coord.x}:${coord.y}:$mapName", Location.Type.COORD.efaValue, generator)
        }
    }

    /**
     * this(generator) runs the primary constructor and init first, so the given name and type
     * replace any copied from the generator.
     */
    constructor(name: String, type: String, generator: EFARequestGenerator?) : this(generator) {
        this.name = name
        this.type = type
    }

    /**
     * Runs after the property initializers above, so copied values overwrite the defaults; lists
     * are taken over as the same instances. locationServerActive is set on every instance, copied
     * or not.
     */
    init {
        locationServerActive = true
        if (r is StopFinderRequestGenerator) {
            name = r.name
            type = r.type
            anyMaxSizeHitList = r.anyMaxSizeHitList
            maxSizeHitlist = r.maxSizeHitlist
            anyObjFilter = r.anyObjFilter
            reducedAnyWithoutAddressObjFilter = r.reducedAnyWithoutAddressObjFilter
            reducedAnyPostcodeObjFilter = r.reducedAnyPostcodeObjFilter
            reducedAnyTooManyObjFilter = r.reducedAnyTooManyObjFilter
            w_regPrefAl = r.w_regPrefAl
            w_regPrefAm = r.w_regPrefAm
            w_objPrefAm = r.w_objPrefAm
            r_relInf = r.r_relInf
            w_relInf = r.w_relInf
            useHouseNumberList = r.useHouseNumberList
            anyResSort = r.anyResSort
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        // Base-class parameters come first, then the stop-finder ones in this fixed order.
        super.appendParameters(efa, builder)
        name?.let { builder.parameters.append("name_sf", it) }
        type?.let { builder.parameters.append("type_sf", it) }
        if (anyMaxSizeHitList >= 0)
            builder.parameters.append("anyMaxSizeHitList", anyMaxSizeHitList.toString())
        if (maxSizeHitlist >= 0)
            builder.parameters.append("maxSizeHitlist", maxSizeHitlist.toString())
        if (anyObjFilter >= 0)
            builder.parameters.append("anyObjFilter", anyObjFilter.toString())
        if (reducedAnyWithoutAddressObjFilter.isNotEmpty())
            builder.parameters.append("reducedAnyWithoutAddressObjFilter", reducedAnyWithoutAddressObjFilter)
        if (reducedAnyPostcodeObjFilter.isNotEmpty())
            builder.parameters.append("reducedAnyPostcodeObjFilter", reducedAnyPostcodeObjFilter)
        if (reducedAnyTooManyObjFilter.isNotEmpty())
            builder.parameters.append("reducedAnyTooManyObjFilter", reducedAnyTooManyObjFilter)
        w_regPrefAl.forEach { builder.parameters.append("w_regPrefAl", it) }
        w_regPrefAm.forEach { builder.parameters.append("w_regPrefAm", it) }
        w_objPrefAm.forEach { builder.parameters.append("w_objPrefAm", it) }
        r_relInf.forEach { builder.parameters.append("r_relInf", it) }
        w_relInf.forEach { builder.parameters.append("w_relInf", it) }
        // Only true is sent, as 1; false leaves the parameter out.
        if (useHouseNumberList)
            builder.parameters.append("useHouseNumberList", "1")
        if (anyResSort.isNotEmpty())
            builder.parameters.append("anyResSort", anyResSort)
    }

}
