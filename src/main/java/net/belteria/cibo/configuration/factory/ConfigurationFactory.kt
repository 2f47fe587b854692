/*
 * Sends configuration creation to the first registered factory that accepts the lower-cased
 * organization and client, normalizing the inputs before both the lookup and the delegated create
 * call.
 */
package net.belteria.cibo.configuration.factory

import java.util.Locale

import kotlin.sequences.sequenceOf

import net.belteria.cibo.configuration.Configuration

class ConfigurationFactory : IFactory {

    /**
     * Order decides precedence because find returns the first match; CiBoFactory accepts
     * everything, so with this list every pair resolves to some factory.
     */
    private val factories: Sequence<IFactory> = sequenceOf(
        BB2Factory(),
        NT2Factory(),
        CiBoFactory()
    )

    private fun findFactory(organization: String, client: String): IFactory? {
        return factories.find { it.isSupporting(organization, client) }
    }

    override fun isSupporting(organization: String, client: String): Boolean {
        // Lower-casing with Locale.ROOT keeps the result independent of the device locale.
        val normalizedOrganization = organization.lowercase(Locale.ROOT)
        val normalizedClient = client.lowercase(Locale.ROOT)
        return findFactory(organization = normalizedOrganization, client = normalizedClient) != null
    }

    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {
        val normalizedOrganization = organization.lowercase(Locale.ROOT)
        val normalizedClient = client.lowercase(Locale.ROOT)

        val factory =
            findFactory(organization = normalizedOrganization, client = normalizedClient)
                ?: throw IllegalArgumentException("No matching configuration found for given organization '$organization' and client '$client'.")
        return factory.create(
            organization.lowercase(Locale.ROOT),
            client.lowercase(Locale.ROOT),
            url.trim('/'),
            options
        )
    }
}
