/*
 * Defines what each configuration factory must provide: report whether it handles an organization
 * and client, and build its Configuration with optional options.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration

interface IFactory {

    fun create(organization: String, client: String, url: String, options: Options = Options()): Configuration

    fun isSupporting(organization: String, client: String): Boolean

    data class Options(
        val enableFakeLocations: Boolean = false,
    )

}
