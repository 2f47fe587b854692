/*
 * Holds the stop info provider settings for tracking.
 */
package net.belteria.tracking

import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

data class Configuration(
    val stopInfoProviderConfiguration: StopInfoProviderConfiguration
)
