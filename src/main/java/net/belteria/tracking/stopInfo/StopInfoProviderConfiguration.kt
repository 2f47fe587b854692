/*
 * Settings for stop info; by default the name provider returns its first argument unchanged.
 */
package net.belteria.tracking.stopInfo

data class StopInfoProviderConfiguration(
    val allowGpsSnapOnStopsWithBeacon: Boolean,
    val infoNameProvider: (String, String) -> String = { gid, _ -> gid },
)
