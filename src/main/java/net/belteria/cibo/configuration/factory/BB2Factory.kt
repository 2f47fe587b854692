/*
 * Produces configurations for the amcon organization's bb2, rlg, rvm and vku clients. It takes the
 * generic CiBoFactory configuration and copies it with a client-specific i18n source and its own
 * rule list. Matching expects names that are already lower-cased, as ConfigurationFactory supplies
 * them.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.customizers.bb2.BB2I18nSource
import net.belteria.cibo.customizers.bb2.RLGI18nSource
import net.belteria.cibo.customizers.bb2.RVMI18nSource
import net.belteria.cibo.customizers.bb2.VKUI18nSource
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.util.I18nDefaultImpl
import net.belteria.cibo.util.I18nSource
import net.belteria.common.util.DateTime

class BB2Factory : IFactory {

    override fun isSupporting(organization: String, client: String): Boolean {
        // Only the amcon organization matches, and then only these four clients; the comparison is
        // exact and case-sensitive.
        return (organization == "amcon" && client == "bb2") || (organization == "amcon" && client == "rlg")
                || (organization == "amcon" && client == "vku") || (organization == "amcon" && client == "rvm")
    }

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {

        // The else branch is reached only if create is called directly with some other client.
        val i18nSource: I18nSource = when (client) {
            "bb2" -> BB2I18nSource()
            "rlg" -> RLGI18nSource()
            "rvm" -> RVMI18nSource()
            "vku" -> VKUI18nSource()
            else -> I18nDefaultImpl()
        }

        // This rule factory replaces CiBoFactory's: it keeps the ETarif basic rules but uses the
        // non-suggestion exit and left-station rules instead of the suggestion variants, and adds
        // a stop-stay limit.
        return CiBoFactory().create(organization, client, url, options).copy(
            i18nSource = i18nSource,
            additionalRulesFactory = { ticket, configuration ->
                val now = DateTime() + (configuration.timeDifference ?: 0)
                ETarif.basicRules(ticket, configuration, options) + listOf(
                    MaxStopStayDurationRule(),
                    LeftStationITRule(),
                    ExitVehicleBeOutRule(),
                    RemindToCheckOutRule(now)
                )
            }
        )
    }
}
