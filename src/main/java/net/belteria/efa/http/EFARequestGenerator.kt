/*
 * Builds a request URL string from a large set of mutable options. A generator can be seeded from
 * another one, whose options the init block copies over the defaults. Callers then adjust
 * properties and call request, which makes a URL builder for the EFA and requestName, lets the
 * overridable appendParameters write the query parameters, and returns the built string. Each
 * boolean option is written as "1" only when true, plain string options only when non-empty, and
 * the version parameter closes the list.
 */
package net.belteria.efa.http

import net.belteria.common.http.URLBuilder
import net.belteria.efa.model.EFA
import net.belteria.efa.model.FromEfa

/**
 * Sent unchanged as the final version parameter by the base appendParameters.
 */
private const val RapidJsonVersion = "10.2.11.46"

/**
 * The optional generator is a template. Kotlin runs the property initialisers below before the
 * init block, so its values overwrite the defaults.
 */
open class EFARequestGenerator(generator: EFARequestGenerator? = null) {
    /**
     * Sent only when non-null, so an empty string still produces the parameter. Neither this nor
     * sessionID is copied from a template generator.
     */
    var requestID: String? = null
    var sessionID: String? = null
    /**
     * Unlike the other flags, this is not carried over from a template generator.
     */
    var useRealtime: Boolean = false

    /**
     * Passed with the EFA to URLBuilder.FromEfa in request. It is empty in this base class, so
     * subclasses override it.
     */
    open val requestName: String = ""

    /**
     * The default is non-empty, so outputFormat=RapidJSON is sent unless this is cleared to "".
     */
    var outputFormat: String = "RapidJSON"
    var language: String = ""

    var assistance: Boolean = false
    var calcOneDirection: Boolean = false
    var changeSpeed: String = ""
    var convertCoord2LocationServer: Boolean = false
    var convertPOIsITKernel2LocationServer: Boolean = false
    /**
     * Both coordinate format defaults are non-empty and are therefore sent on every request unless
     * cleared.
     */
    var coordListOutputFormat: String = "STRING"
    var coordOutputFormat: String = "WGS84[DD.ddddd]"
    /**
     * Written unconditionally, so the default yields coordOutputFormatTrail=0.
     */
    var coordOutputFormatTrail = 0
    var deleteAssignedStops: Boolean = false
    var doNotSearchForStops: Boolean = false
    /**
     * Each entry becomes its own flag parameter; for example, ["5", "7"] gives exclMot_5=1 and
     * exclMot_7=1 in list order. inclMOT works the same way with the inclMot_ prefix.
     */
    var exclMOT: List<String> = emptyList()
    var externRealtime: Boolean = false
    var imparedOptionsActive: Boolean = false
    var inclMOT: List<String> = emptyList()
    var itOptionsActive: Boolean = false
    var lengthUnit: String = ""
    var lineRestriction: String = ""
    var locationInfoActive: Boolean = false
    var locationServerActive: Boolean = false
    var lowPlatformVhcl: Boolean = false
    var mAP: Boolean = false
    var mergeDir: Boolean = false
    var mergeProj: Boolean = false
    var mergeSup: Boolean = false
    var mustExcl: Boolean = false
    var nameArea: String = ""
    var nameKey: String = ""
    var needElevatedPlt: Boolean = false
    var nameEx: String = ""
    var noElevators: Boolean = false
    var noEscalators: Boolean = false
    var noSolidStairs: Boolean = false
    var outputOptionsActive: Boolean = false
    var plSpec: Boolean = false
    var prepareOdvMode: Boolean = false
    var ptOptionsActive: Boolean = false
    var routeType: String = ""
    var selLine: Boolean = false
    var snapHouseNum: Boolean = false
    /**
     * Defaults to true, so a fresh generator sends stateless=1 unless this is turned off.
     */
    var stateless: Boolean = true
    /**
     * Each key is glued to the name with no separator; for example, key "100" with value "15"
     * gives trITMOTvalue100=15. The Arr and Dep maps follow the same rule.
     */
    var trITMOTvalue: Map<String, String> = emptyMap()
    var trITArrMOTvalue: Map<String, String> = emptyMap()
    var trITDepMOTvalue: Map<String, String> = emptyMap()
    var useProxFootSearch: Boolean = false
    var useStopPts: Boolean = false
    var allInterchangesAsLegs: Boolean = false
    var useElevationData: Boolean = false
    var coordOutputZ: Boolean = false
    var wheelchair: Boolean = false

    /**
     * Written verbatim after all built-in parameters and just before version. This is not copied
     * from a template generator.
     */
    var additionalParameters: Map<String, String> = emptyMap()

    var mapName: String = "WGS84[DD.ddddd]"

    /**
     * The list and map options are assigned by reference, so the new generator shares those
     * collection objects with the template.
     */
    init {
        // With no template, every property keeps its declared default.
        generator?.let {
            assistance = it.assistance
            calcOneDirection = it.calcOneDirection
            changeSpeed = it.changeSpeed
            convertCoord2LocationServer = it.convertCoord2LocationServer
            convertPOIsITKernel2LocationServer = it.convertPOIsITKernel2LocationServer
            coordListOutputFormat = it.coordListOutputFormat
            coordOutputFormat = it.coordOutputFormat
            coordOutputFormatTrail = it.coordOutputFormatTrail
            deleteAssignedStops = it.deleteAssignedStops
            doNotSearchForStops = it.doNotSearchForStops
            exclMOT = it.exclMOT
            externRealtime = it.externRealtime
            imparedOptionsActive = it.imparedOptionsActive
            inclMOT = it.inclMOT
            itOptionsActive = it.itOptionsActive
            language = it.language
            lengthUnit = it.lengthUnit
            lineRestriction = it.lineRestriction
            locationInfoActive = it.locationInfoActive
            locationServerActive = it.locationServerActive
            lowPlatformVhcl = it.lowPlatformVhcl
            mAP = it.mAP
            mergeDir = it.mergeDir
            mergeProj = it.mergeProj
            mergeSup = it.mergeSup
            mustExcl = it.mustExcl
            nameArea = it.nameArea
            nameEx = it.nameEx
            nameKey = it.nameKey
            needElevatedPlt = it.needElevatedPlt
            noElevators = it.noElevators
            noEscalators = it.noEscalators
            noSolidStairs = it.noSolidStairs
            outputFormat = it.outputFormat
            outputOptionsActive = it.outputOptionsActive
            plSpec = it.plSpec
            prepareOdvMode = it.prepareOdvMode
            ptOptionsActive = it.ptOptionsActive
            routeType = it.routeType
            selLine = it.selLine
            snapHouseNum = it.snapHouseNum
            stateless = it.stateless
            trITMOTvalue = it.trITMOTvalue
            trITArrMOTvalue = it.trITArrMOTvalue
            trITDepMOTvalue = it.trITDepMOTvalue
            useProxFootSearch = it.useProxFootSearch
            useStopPts = it.useStopPts
            allInterchangesAsLegs = it.allInterchangesAsLegs
            useElevationData = it.useElevationData
            coordOutputZ = it.coordOutputZ
            wheelchair = it.wheelchair

            mapName = it.mapName
        }
    }

    /**
     * Writes parameters in a fixed order. False flags are left out rather than sent as "0", and
     * empty strings are skipped. Subclasses may override this to add their own parameters.
     */
    open fun appendParameters(efa: EFA, builder: URLBuilder) {
        if (changeSpeed.isNotEmpty()) {
            builder.parameters.append("changeSpeed", changeSpeed)
        }
        if (coordListOutputFormat.isNotEmpty()) {
            builder.parameters.append("coordListOutputFormat", coordListOutputFormat)
        }
        if (coordOutputFormat.isNotEmpty()) {
            builder.parameters.append("coordOutputFormat", coordOutputFormat)
        }
        // The parameter prefix is spelled exclMot_, while the property is exclMOT.
        for (p in exclMOT) {
            builder.parameters.append("exclMot_$p", "1")
        }
        for (p in inclMOT) {
            builder.parameters.append("inclMot_$p", "1")
        }
        if (this.assistance) {
            builder.parameters.append("assistance", "1")
        }
        if (this.calcOneDirection) {
            builder.parameters.append("calcOneDirection", "1")
        }
        if (this.convertCoord2LocationServer) {
            builder.parameters.append("convertCoord2LocationServer", "1")
        }
        if (this.convertPOIsITKernel2LocationServer) {
            builder.parameters.append("convertPOIsITKernel2LocationServer", "1")
        }
        if (this.deleteAssignedStops) {
            builder.parameters.append("deleteAssignedStops", "1")
        }
        if (this.doNotSearchForStops) {
            builder.parameters.append("doNotSearchForStops", "1")
        }
        if (this.externRealtime) {
            builder.parameters.append("externRealtime", "1")
        }
        if (this.imparedOptionsActive) {
            builder.parameters.append("imparedOptionsActive", "1")
        }
        if (this.itOptionsActive) {
            builder.parameters.append("itOptionsActive", "1")
        }
        if (this.locationInfoActive) {
            builder.parameters.append("locationInfoActive", "1")
        }
        if (this.locationServerActive) {
            builder.parameters.append("locationServerActive", "1")
        }
        if (this.lowPlatformVhcl) {
            builder.parameters.append("lowPlatformVhcl", "1")
        }
        if (this.mAP) {
            builder.parameters.append("mAP", "1")
        }
        if (this.mergeDir) {
            builder.parameters.append("mergeDir", "1")
        }
        if (this.mergeProj) {
            builder.parameters.append("mergeProj", "1")
        }
        if (this.mergeSup) {
            builder.parameters.append("mergeSup", "1")
        }
        if (this.mustExcl) {
            builder.parameters.append("mustExcl", "1")
        }
        if (this.needElevatedPlt) {
            builder.parameters.append("needElevatedPlt", "1")
        }
        if (this.noElevators) {
            builder.parameters.append("noElevators", "1")
        }
        if (this.noEscalators) {
            builder.parameters.append("noEscalators", "1")
        }
        if (this.noSolidStairs) {
            builder.parameters.append("noSolidStairs", "1")
        }
        if (this.outputOptionsActive) {
            builder.parameters.append("outputOptionsActive", "1")
        }
        if (this.plSpec) {
            builder.parameters.append("plSpec", "1")
        }
        if (this.prepareOdvMode) {
            builder.parameters.append("prepareOdvMode", "1")
        }
        if (this.ptOptionsActive) {
            builder.parameters.append("ptOptionsActive", "1")
        }
        if (this.selLine) {
            builder.parameters.append("selLine", "1")
        }
        if (this.snapHouseNum) {
            builder.parameters.append("snapHouseNum", "1")
        }
        if (this.stateless) {
            builder.parameters.append("stateless", "1")
        }
        if (this.useProxFootSearch) {
            builder.parameters.append("useProxFootSearch", "1")
        }
        if (this.useRealtime) {
            builder.parameters.append("useRealtime", "1")
        }
        if (this.useStopPts) {
            builder.parameters.append("useStopPts", "1")
        }
        if (this.useElevationData) {
            builder.parameters.append("useElevationData", "1")
        }
        if (this.allInterchangesAsLegs) {
            builder.parameters.append("allInterchangesAsLegs", "1")
        }

        if (this.coordOutputZ) {
            builder.parameters.append("coordOutputZ", "1")
        }

        if (this.wheelchair) {
            builder.parameters.append("wheelchair", "1")
        }

        if (this.language.isNotEmpty()) {
            builder.parameters.append("language", language)
        }
        if (this.lengthUnit.isNotEmpty()) {
            builder.parameters.append("lengthUnit", lengthUnit)
        }
        if (this.lineRestriction.isNotEmpty()) {
            builder.parameters.append("lineRestriction", lineRestriction)
        }
        if (this.nameArea.isNotEmpty()) {
            builder.parameters.append("nameArea", nameArea)
        }
        if (this.nameEx.isNotEmpty()) {
            builder.parameters.append("nameEx", nameEx)
        }
        if (this.nameKey.isNotEmpty()) {
            builder.parameters.append("nameKey", nameKey)
        }
        if (this.outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
        if (this.routeType.isNotEmpty()) {
            builder.parameters.append("routeType", routeType)
        }
        // This is the only numeric option, and it is written regardless of value.
        builder.parameters.append("coordOutputFormatTrail", coordOutputFormatTrail.toString())

        // The non-null check decides presence; the value itself is not checked for emptiness.
        if (requestID != null) {
            builder.parameters.append("requestID", requestID!!)
        }

        if (sessionID != null) {
            builder.parameters.append("sessionID", sessionID!!)
        }

        // Map iteration order decides parameter order.
        for ((key, value) in trITMOTvalue) {
            builder.parameters.append("trITMOTvalue$key", value)
        }

        for ((key, value) in trITArrMOTvalue) {
            builder.parameters.append("trITArrMOTvalue$key", value)
        }

        for ((key, value) in trITDepMOTvalue) {
            builder.parameters.append("trITDepMOTvalue$key", value)
        }

        // No check is made against names already written, so a key such as "language" is appended
        // alongside the built-in one.
        for ((key, value) in additionalParameters) {
            builder.parameters.append(key, value)
        }

        // Always appended last, after any additionalParameters.
        builder.parameters.append("version", RapidJsonVersion)
    }

    /**
     * Each call makes a fresh builder and reads the current property values, so changing an option
     * between calls changes the next URL.
     */
    fun request(efa: EFA): String {

        // The URL's base comes from the EFA, and the endpoint part comes from the subclass's
        // requestName.
        val urlBuilder = URLBuilder.FromEfa(efa, requestName)

        this.appendParameters(efa, urlBuilder)

        return urlBuilder.buildString()
    }

    companion object {
        /**
         * This is a process-wide mutable slot that stays null until some caller assigns it. Its
         * type fits the constructor's template argument.
         */
        var `default`: EFARequestGenerator? = null
    }
}
