/*
 * Builds the parameters for an XML_DM_REQUEST, a departure query for one stop or point given by
 * name and type. The secondary constructors and companion factories all go through the primary
 * constructor. It copies settings from a template generator and turns on realtime and the location
 * server, and name and type are then set on top. appendParameters adds the base parameters first
 * and then this query's options.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.EFA

class DepartureRequestGenerator(r: EFARequestGenerator? = null) : EFARequestGenerator(r) {
    override val requestName = "XML_DM_REQUEST"

    var name: String? = null
    var type: String? = null
    var mergeDep: Boolean = true
    var useAllStops: Boolean = true
    var mode: String = "direct"
    var maxTimeLoop: Int = 1
    var depType: String = "stopEvents"
    var depSearchType: String = ""
    var includeCompleteStopSeq: Boolean = true
    var canChangeMOT: Boolean = false
    var limit: Int = 0

    /**
     * The primary constructor's init runs before a secondary constructor's body. Because of that,
     * a name and type passed explicitly win over those copied from a DepartureRequestGenerator
     * template.
     */
    init {
        useRealtime = true
        locationServerActive = true
        if (r is DepartureRequestGenerator) {
            name = r.name
            type = r.type
            mergeDep = r.mergeDep
            useAllStops = r.useAllStops
            mode = r.mode
            maxTimeLoop = r.maxTimeLoop
            canChangeMOT = r.canChangeMOT
            depType = r.depType
            depSearchType = r.depSearchType
            includeCompleteStopSeq = r.includeCompleteStopSeq
            limit = r.limit
        }
    }

    constructor(name: String, type: String, generator: EFARequestGenerator?) : this(generator) {
        this.name = name
        this.type = type
    }

    constructor(odv: ODV, generator: EFARequestGenerator?) : this(odv.queryId(), odv.queryType(), generator)

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        // Null and empty strings both count as unset, so no name_dm or type_dm key is sent for
        // them.
        if (!name.isNullOrEmpty()) builder.parameters.append("name_dm", name!!)
        if (!type.isNullOrEmpty()) builder.parameters.append("type_dm", type!!)

        if (!depSearchType.isEmpty()) builder.parameters.append("depSearchType", depSearchType)

        if (!depType.isEmpty()) builder.parameters.append("depType", depType)
        if (canChangeMOT) builder.parameters.append("canChangeMot", "1")
        if (includeCompleteStopSeq) builder.parameters.append("includeCompleteStopSeq", "1")

        // Only zero is skipped here, so negative values are sent as they are. maxTimeLoop defaults
        // to 1 and is therefore sent unless it is set to zero.
        if (limit != 0) builder.parameters.append("limit", "$limit")

        if (maxTimeLoop != 0) builder.parameters.append("maxTimeLoop", "$maxTimeLoop")

        if (mergeDep) builder.parameters.append("mergeDep", "1")
        if (useAllStops) builder.parameters.append("useAllStops", "1")
        if (mode.isNotEmpty()) builder.parameters.append("mode", mode)
    }

    companion object {
        var default: EFARequestGenerator? = null
            get() = field ?: EFARequestGenerator.default

        fun fromDefault(
            name: String,
            type: String,
            generator: EFARequestGenerator? = default
        ) = DepartureRequestGenerator(name, type, generator)

        fun fromDefault(odv: ODV, generator: EFARequestGenerator? = default) =
            DepartureRequestGenerator(odv.queryId(), odv.queryType(), generator)

        /**
         * Encodes the point as "x:y:mapName", so (8.5, 47.3) gives "8.5:47.3:MRCV". It always uses
         * the companion default as template.
         */
        fun fromCoordinate(coord: Coordinate, mapName: String = "MRCV"): DepartureRequestGenerator = DepartureRequestGenerator(
                name = "${coord.x}:${coord.y}:$mapName",
                type = "coord",
                generator = DepartureRequestGenerator.default
            )
    }
}
