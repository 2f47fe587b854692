/*
 * Holds the settings for one organization and client: base URL, endpoint names, time limits,
 * check-in options and the area of validity. Shop and tracking URLs and a key are derived from
 * these on each read. The default additionalRulesFactory builds seven rules for a ticket from the
 * configuration it is given, reading timeDifference and areaOfValidity. timeDifference must
 * therefore be set before the rules are built for its offset to count.
 */
package net.belteria.cibo.configuration

import io.ktor.http.Url
import net.belteria.cibo.Ticket
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.cibo.util.I18nDefaultImpl
import net.belteria.cibo.util.I18nSource
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.tracking.Event
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

/**
 * The default rule factory shifts now by timeDifference seconds and treats null as 0. An
 * unparsable validFrom becomes now, and an unparsable validTo becomes validFrom plus 25200
 * seconds. With both missing and an offset of 30, the window runs from now plus 30 seconds to 7
 * hours after that.
 */
data class Configuration(
    val organization: String,
    val client: String,
    val baseUrl: String,
    val clientName: String = client,
    val isTestSystem: Boolean = false,
    // 7.5 hours in seconds
    val minTokenValidityForCheckIn: Int = 27000,
    val checkInOutTimeOutSeconds: Int = 60,
    val ticketShopEndpoint: String = "TicketShop",
    val trackingEndpoint: String = "Tracking",
    val has10MinutePackageSupport: Boolean = true,
    val i18nSource: I18nSource = I18nDefaultImpl(),
    val areaOfValidity: AreaOfValidity,
    val allowMockLocationForCheckInOut: Boolean = false,
    val stopInfoProviderConfiguration: StopInfoProviderConfiguration = StopInfoProviderConfiguration(true),
    val additionalRulesFactory: (Ticket, Configuration) -> List<Rule> = { ticket, configuration ->
        val now: DateTime = DateTime() + (configuration.timeDifference ?: 0)
        val validFrom: DateTime =
            ticket.validFrom.parseIso8601() ?: now
        // falls back to 7 hours (in seconds) after validFrom
        val validTo: DateTime =
            ticket.validTo.parseIso8601() ?: validFrom + 25200
        listOf(
            MaxTravelTimeRule(validFrom = validFrom, validTo = validTo),
            MaxStopStayDurationRule(),
            ValidTrafficNetworkRule(areaOfValidity = configuration.areaOfValidity),
            MockLocationRule(),
            LeftStationITRule(),
            ExitVehicleBeOutRule(),
            RemindToCheckOutRule(now)
        )
    }
) {
    // Declared in the body, so it is left out of equals, hashCode, copy and toString, and a copy
    // starts again at null.
    var timeDifference: Int? = null

    // Recomputed on each read as baseUrl, a slash and the endpoint name, with no trimming of a
    // trailing slash on baseUrl.
    val shopUrl get() = "$baseUrl/${ticketShopEndpoint}"
    val trackingUrl get() = "$baseUrl/${trackingEndpoint}"
    // Parses baseUrl on every read and keeps only its host, so configurations that differ only in
    // scheme, port or path share a key.
    val key get() = "${Url(baseUrl).host}_${organization}_${client}"

    data class AreaOfValidity(val validOrganizations: Set<String>, val validGlobalIds: List<String>) {
        fun isAllowed(stopInfo: Event.StopInfo): Boolean {
            // A matching net name allows the stop. Otherwise the parent id, or the stop's own id
            // when it has none, must start with one of validGlobalIds; with no id, or empty sets, the
            // stop is refused.
            return stopInfo.nets?.any { it.name in validOrganizations } == true ||
                (stopInfo.parentId ?: stopInfo.id)?.let { stopId ->
                    validGlobalIds.any { prefix ->
                        stopId.startsWith(prefix)
                    }
                } ?: false
        }

        fun isNotAllowed(stopInfo: Event.StopInfo): Boolean = !isAllowed(stopInfo)
    }
}
