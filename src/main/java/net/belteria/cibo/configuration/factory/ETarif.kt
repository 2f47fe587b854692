/*
 * Holds the rule list and validity area shared by BB2Factory and CiBoFactory. basicRules derives
 * the ticket's validity window, falling back to the corrected current time and a seven-hour span.
 * It adds a mock-location check only outside test servers and only when fake locations are not
 * enabled.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

object ETarif {

    private const val maxTicketValidity = 7 // hours

    fun basicRules(ticket: Ticket, configuration: Configuration, options: IFactory.Options): List<Rule> {
        val now = DateTime() + (configuration.timeDifference ?: 0)

        // When parseIso8601 yields null, validFrom falls back to now, which is the device time
        // shifted by timeDifference.
        val validFrom = parseIso8601(ticket.validFrom) ?: now
        // Without validTo the window is validFrom plus 3600 * 7 = 25200, which is seven hours
        // counted in seconds; e.g. a 10:00 start ends at 17:00.
        val validTo = parseIso8601(ticket.validTo) ?: validFrom + (3600 * maxTicketValidity)

        // Test detection uses the configuration's baseUrl, which is already slash-trimmed when the
        // configuration is built through ConfigurationFactory.
        val isTestServer = TestServer.isTestServer(configuration.baseUrl)

        return mutableListOf<Rule>(
            MaxTravelTimeRule(
                validFrom = validFrom,
                validTo = validTo
            ),
            ValidTrafficNetworkRule(configuration.areaOfValidity)
        ).apply {
            // The mock-location rule is added only for non-test servers when fake locations are
            // not enabled; either condition alone drops it.
            if (!isTestServer && !options.enableFakeLocations) {
                add(MockLocationRule())
            }
        }
    }

    /**
     * This is a getter, so each read builds a new AreaOfValidity; with no valid organizations,
     * validity rests solely on the global id list.
     */
    val areaOfValidity
        get() = Configuration.AreaOfValidity(
            validOrganizations = setOf(),
            validGlobalIds = validGlobalIds
        )

    /**
     * Entries are kept exactly as written, including the differing letter case between prefixes.
     */
    private val validGlobalIds
        get() = listOf(
            "de:05",
            "nl:4:18003",
            "nl:4:18038",
            "NL:4:37167",
            "NL:4:37168",
            "NL:4:42930",
            "NL:4:73",
            "NL:S:41790010",
            "NL:S:41790030",
            "NL:S:60000030",
            "NL:S:60000230",
            "NL:S:60000590",
            "NL:S:60001000",
            "NL:S:60001020",
            "NL:S:60001280",
            "NL:S:60001630",
            "NL:S:60001670",
            "NL:S:60003260",
            "NL:S:60003280",
            "NL:S:60009650",
            "NL:S:60190010",
            "NL:S:60190060",
            "NL:S:60390040",
            "NL:S:60390060",
            "NL:S:60390150",
            "NL:S:69000900",
            "be:63000:4275",
            "be:63000:4277",
            "be:63000:4281",
            "be:63000:4285",
            "be:63000:4287",
            "be:63000:4309",
            "be:63000:4323",
            "NL:S:66150500",
            "NL:S:66260100",
            "NL:S:66260140",
            "NL:S:66270270",
            "NL:S:66270340",
            "NL:S:66270420",
            "NL:S:66270650",
            "NL:S:66270670",
            "NL:S:66270750",
            "NL:S:66270770",
            "NL:S:66271110",
            "NL:S:66310150",
            "NL:S:66450260",
            "NL:S:66450350",
            "NL:S:66450370",
            "NL:S:66450400",
            "NL:S:66451100",
            "NL:S:66451110",
            "NL:S:66451130",
            "NL:S:66451150",
            "NL:S:66451170",
            "NL:S:67000140",
            "NL:S:67000470",
            "NL:S:67000490",
            "NL:S:67000610",
            "NL:S:67000650",
            "NL:S:67000680",
            "NL:S:68270200",
            "NL:S:68480100"
        )
}
