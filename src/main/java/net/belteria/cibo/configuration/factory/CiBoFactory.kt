/*
 * Builds the default configuration for any organization and client, marking it as a test system
 * when the URL matches a known test host and supplying a rule factory that is evaluated later for
 * each ticket.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.common.util.DateTime

class CiBoFactory : IFactory {

    override fun isSupporting(organization: String, client: String): Boolean {
        // Accepts every pair, so it must stay last in ConfigurationFactory's list or it would hide
        // the specific factories.
        return true
    }

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {
        val isTestServer = TestServer.isTestServer(url)
        // now is recomputed on each rule-factory call and shifted by the configuration's
        // timeDifference when that is set.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url,
            clientName = "Cibo",
            areaOfValidity = ETarif.areaOfValidity,
            isTestSystem = isTestServer,
            additionalRulesFactory = { ticket, configuration ->
                val now = DateTime() + (configuration.timeDifference ?: 0)
                ETarif.basicRules(ticket, configuration, options) + listOf(
                    LeftStationITSuggestionRule(),
                    ExitVehicleBeOutSuggestionRule(),
                    RemindToCheckOutRule(now)
                )
            }
        )
    }
}
