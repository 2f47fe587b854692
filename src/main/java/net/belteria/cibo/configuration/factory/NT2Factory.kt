/*
 * Builds the configuration for the vrr organization's nt2 client on its own, without the
 * CiBoFactory base or the ETarif rules. It adds a stop-info mapping and a fixed rule list with
 * warning thresholds.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.customizers.nt2.NT2I18nSource
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

class NT2Factory : IFactory {

    override fun isSupporting(organization: String, client: String): Boolean {
        // Exact, case-sensitive match; it relies on callers lower-casing the names first.
        return organization == "vrr" && client == "nt2"
    }

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {

        // Validity is granted by organization rather than by global ids.
        val areaOfValidity = Configuration.AreaOfValidity(
            validOrganizations = setOf("vrr"),
            validGlobalIds = emptyList()
        )

        // The mapper appends " P+R" to the stop id when the POI name contains P+R, e.g. gid "A"
        // with "Station P+R" becomes "A P+R"; otherwise the id passes through unchanged.
        val stopInfo = StopInfoProviderConfiguration(
            true,
            { gid, poiName ->
                if (poiName.contains("P+R")) {
                    "$gid P+R"
                } else gid
            }
        )

        val i18nSource = NT2I18nSource()
        // The organization is fixed to "vrr" and isTestSystem to false whatever the URL. The rule
        // factory defaults a missing validTo to three hours (3600 * 3 = 10800 seconds) and adds
        // MockLocationRule regardless of options.enableFakeLocations.
        return Configuration(
            "vrr",
            client,
            url,
            i18nSource = i18nSource,
            areaOfValidity = areaOfValidity,
            isTestSystem = false,
            stopInfoProviderConfiguration = stopInfo,
            additionalRulesFactory = { ticket, configuration ->
                val now = DateTime() + (configuration.timeDifference ?: 0)

                val validFrom = parseIso8601(ticket.validFrom) ?: now
                val validTo = parseIso8601(ticket.validTo) ?: validFrom + (3600 * 3)

                listOf(
                    MaxTravelTimeRule(validFrom = validFrom, validTo = validTo, maxTravelTimeWarnings = listOf(10, 20, 30)),
                    MaxStopStayDurationSuggestionRule(listOf(10, 20, 30, 40, 50, 60)),
                    ValidTrafficNetworkRule(configuration.areaOfValidity),
                    MockLocationRule(),
                    RemindToCheckOutRule(now),
                    LeftStationITSuggestionRule(),
                    ExitVehicleBeOutSuggestionRule()
                )
            }
        )
    }
}
