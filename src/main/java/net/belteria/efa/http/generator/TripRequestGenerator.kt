/*
 * Builds the query for the XML_TRIP_REQUEST2 request from a list of ODV route points, an optional
 * date and time, and a depart or arrival choice. A generator is made from explicit values or from
 * TripParameters, and is chained to another generator that defaults to the companion's default.
 * Property initializers and the init block run first, so option flags are copied from a
 * TripRequestGenerator passed as r. The secondary constructor bodies then set odvs, dateTime and
 * departArrival. appendParameters lets the base class add its parameters first, then adds the
 * route, the time and only those options that differ from their defaults.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.DepartArrival
import net.belteria.efa.model.EFA
import net.belteria.efa.model.TripParameters

/**
 * generates URLRequests for trips.
 */
class TripRequestGenerator(r: EFARequestGenerator? = null) : EFARequestGenerator(r) {

    /**
     * Route, time and direction come from the arguments; the option flags come from generator,
     * copied in init, when it is a TripRequestGenerator.
     */
    constructor(odvs: List<ODV>,
                dateTime: DateTime? = null,
                departArrival: DepartArrival = DepartArrival.Depart,
                generator: EFARequestGenerator? = default) : this(generator) {
        this.odvs = odvs
        this.dateTime = dateTime
        this.departArrival = departArrival
    }

    constructor(tripParameters: TripParameters,
                generator: EFARequestGenerator? = default) : this(generator) {
        this.odvs = tripParameters.odvs
        this.dateTime = tripParameters.dateTime
        this.departArrival = tripParameters.departArrival
    }

    companion object {
        /**
         * Holds a class-specific default; null means fall back to EFARequestGenerator.default in
         * the getter below.
         */
        private var defaultGenerator: EFARequestGenerator? = null
        var default: EFARequestGenerator?
            set(value) {
                defaultGenerator = value
            }
            get() = defaultGenerator ?: EFARequestGenerator.default
    }

    var odvs = listOf<ODV>()
    var dateTime: DateTime? = null
    var departArrival = DepartArrival.Depart
    var calcMonoPTTrip = false
    var bikeTakeAlong = false
    var calcMonoTrip = false
    var calcNumberOfTrips = 0 // 0 == not set
    var computeMonomodalTripPedestrian = false
    var computeMonomodalTripTaxi = false
    var noAlt = false
    var onlyITPedestrian = false
    var realDesc = false
    var realOnlyInfo = false
    /**
     * As with calcNumberOfTrips, 0 means the parameter is not sent.
     */
    var speedFactorTaxi = 0
    var useSingleViaMode = false

    override val requestName = "XML_TRIP_REQUEST2"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        // odvs.first() throws on an empty list, so at least one ODV must be set before building;
        // with a single ODV, origin and destination are the same point.
        builder.parameters.append("name_origin", odvs.first().queryId())
        builder.parameters.append("type_origin", odvs.first().queryType())
        builder.parameters.append("name_destination", odvs.last().queryId())
        builder.parameters.append("type_destination", odvs.last().queryType())
        // intermediate ODVs become via points numbered from 1
        if (odvs.size > 2) {
            (0..(odvs.size - 3)).forEach {
                // Example: with 4 ODVs the range is 0..1, giving name_via1 from odvs[1] and
                // name_via2 from odvs[2], while odvs[3] is the destination.
                builder.parameters.append("name_via${it + 1}", odvs[it + 1].queryId())
                builder.parameters.append("type_via${it + 1}", odvs[it + 1].queryType())
            }
        }
        // Time and date are formatted in the EFA's time zone; with no dateTime neither parameter
        // is sent.
        dateTime?.let {
            builder.parameters.append("itdTime", it.time(efa.timeZone))
            builder.parameters.append("itdDate", it.date(efa.timeZone))
        }
        if (calcMonoPTTrip) builder.parameters.append("calcMonoPTTrip", "1")
        if (bikeTakeAlong) builder.parameters.append("bikeTakeAlong", "1")
        if (calcMonoTrip) builder.parameters.append("calcMonoTrip", "1")
        if (calcNumberOfTrips != 0) builder.parameters.append("calcNumberOfTrips", "$calcNumberOfTrips")
        if (computeMonomodalTripPedestrian) builder.parameters.append("computeMonomodalTripPedestrian", "1")
        if (computeMonomodalTripTaxi) builder.parameters.append("computeMonomodalTripTaxi", "1")
        // Only arrival is sent explicitly; departure adds nothing.
        if (departArrival.isArr()) builder.parameters.append("itdTripDateTimeDepArr", "arr")
        if (noAlt) builder.parameters.append("noAlt", "1")
        if (onlyITPedestrian) builder.parameters.append("onlyITPedestrian", "1")
        if (realDesc) builder.parameters.append("realDesc", "1")
        if (realOnlyInfo) builder.parameters.append("realOnlyInfo", "1")
        if (speedFactorTaxi != 0) builder.parameters.append("speedFactorTaxi", "$speedFactorTaxi")
        if (useSingleViaMode) builder.parameters.append("useSingleViaMode", "1")
    }

    /**
     * Runs before any secondary constructor body, so the route fields set there are never copied
     * from r, only the option flags below.
     */
    init {
        useRealtime = true
        ptOptionsActive = true
        itOptionsActive = true
        imparedOptionsActive = true
        locationServerActive = true

        (r as? TripRequestGenerator)?.let {
            calcMonoPTTrip = it.calcMonoPTTrip
            allInterchangesAsLegs = it.allInterchangesAsLegs
            bikeTakeAlong = it.bikeTakeAlong
            calcMonoTrip = it.calcMonoTrip
            calcNumberOfTrips = it.calcNumberOfTrips
            computeMonomodalTripPedestrian = it.computeMonomodalTripPedestrian
            computeMonomodalTripTaxi = it.computeMonomodalTripTaxi
            noAlt = it.noAlt
            onlyITPedestrian = it.onlyITPedestrian
            realDesc = it.realDesc
            realOnlyInfo = it.realOnlyInfo
            speedFactorTaxi = it.speedFactorTaxi
            useSingleViaMode = it.useSingleViaMode
        }
    }
}
