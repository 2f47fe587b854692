/*
 * Builds the parameters for an XML_COORD_REQUEST, a search around a coordinate or inside a
 * bounding box with optional parking and vehicle criteria. Callers set the public properties, and
 * appendParameters first lets the base class add its parameters and then appends only the options
 * that differ from their defaults. Passing another CoordRequestGenerator to the constructor copies
 * all its search settings, so one configured generator can serve as a template for others.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class CoordRequestGenerator(r: EFARequestGenerator? = null) : EFARequestGenerator(r) {
    override val requestName = "XML_COORD_REQUEST"

    var filters: List<CoordFilter> = emptyList()
    var boundingBox: BoundingBox = BoundingBox.empty
    var coordRadius = ""
    var parkingSearchMethod = ""
    var parkingType = ""
    var vehSM = ""
    var vehPId: List<String> = emptyList()
    var vehOpArId: List<String> = emptyList()

    var inclFilter: Boolean = false
    var coord: Coordinate? = null
    var radius: Float = 0f

    var max: Int = 0
    var parkObjInfoRealtime: Boolean = false
    var parkObjInfo: Boolean = false
    var parkingMinDistance: Int = 0
    var parkingMaxDistance: Int = 0

    var vehSpec: Boolean = false

    var vehAvail: Boolean = false
    var vehAtStation: Boolean = false

    var vehSR: Boolean = false

    /**
     * This runs after the base constructor and after all property defaults, so the copied values
     * replace the defaults. A template of another generator type reaches only the base class.
     * locationServerActive is forced on whatever the template held.
     */
    init {
        locationServerActive = true
        if (r is CoordRequestGenerator) {
            inclFilter = r.inclFilter
            filters = r.filters
            boundingBox = r.boundingBox
            coord = r.coord
            radius = r.radius

            coordRadius = r.coordRadius

            max = r.max

            parkObjInfoRealtime = r.parkObjInfoRealtime
            parkObjInfo = r.parkObjInfo
            parkingMinDistance = r.parkingMinDistance
            parkingMaxDistance = r.parkingMaxDistance
            parkingSearchMethod = r.parkingSearchMethod
            parkingType = r.parkingType

            vehSpec = r.vehSpec

            vehAvail = r.vehAvail
            vehAtStation = r.vehAtStation
            vehSM = r.vehSM

            vehSR = r.vehSR
            vehPId = r.vehPId
            vehOpArId = r.vehOpArId
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        if (inclFilter) builder.parameters.append("inclFilter", "1")

        // Filters are numbered from 1 in list order, so two filters call fillParameters with 1 and
        // then 2.
        filters.forEachIndexed { i, f ->
            f.fillParameters(i + 1, builder.parameters)
        }

        // The corners are sent as left-top and right-bottom pairs, each formatted as "x:y:mapName"
        // by coordString.
        if (!boundingBox.isEmpty) {
            builder.parameters.append("boundingBox", "1")
            builder.parameters.append("boundingBoxLU", coordString(boundingBox.left, boundingBox.top))
            builder.parameters.append("boundingBoxRL", coordString(boundingBox.right, boundingBox.bottom))
        }

        coord?.let { builder.parameters.append("coord", coordString(it.x, it.y)) }

        // Zero or negative counts and distances are treated as unset and left out, as are the
        // empty strings and false flags below.
        if (max > 0) builder.parameters.append("max", "$max")

        if (parkObjInfo) builder.parameters.append("parkObjInfo", "1")
        if (parkObjInfoRealtime) builder.parameters.append("parkObjInfoRealtime", "1")
        if (parkingMaxDistance > 0) builder.parameters.append("parkingMaxDistance", "$parkingMaxDistance")
        if (parkingMinDistance > 0) builder.parameters.append("parkingMinDistance", "$parkingMinDistance")
        if (parkingSearchMethod.isNotEmpty()) builder.parameters.append("parkingSearchMethod", parkingSearchMethod)
        if (parkingType.isNotEmpty()) builder.parameters.append("parkingType", parkingType)

        if (vehAtStation) builder.parameters.append("vehAtStation", "1")
        if (vehAvail) builder.parameters.append("vehAvail", "1")
        if (vehSM.isNotEmpty()) builder.parameters.append("vehSM", vehSM)
        if (vehSR) builder.parameters.append("vehSR", "1")
        if (vehSpec) builder.parameters.append("vehSpec", "1")

        // Each id gets its own indexed key starting at 1, so a list of three ids yields suffixes
        // 1, 2 and 3; an empty list adds nothing.
        vehPId.forEachIndexed { i, s ->
            builder.parameters.append("vePId${i + 1}", s)
        }

        vehOpArId.forEachIndexed { i, s ->
            builder.parameters.append("vehOpArId${i + 1}", s)
        }
    }

    // Formats a coordinate as "x:y:mapName"
    private fun coordString(x: Double, y: Double) = "$x:$y:$mapName"

    /**
     * The getter falls back to EFARequestGenerator.default while no generator has been assigned
     * here, and assigning null restores that fallback.
     */
    companion object {
        var default:  EFARequestGenerator? = null
            get() = field ?: EFARequestGenerator.default
    }
}
