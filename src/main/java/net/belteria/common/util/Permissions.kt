/*
 * Static entry points for checking location permission and location service state; each forwards
 * to its Impl function in PermissionsImpl.
 */
package net.belteria.common.util

class Permissions {
    companion object {
        /**
         * Returns true at once when permission is already held; otherwise it suspends until the
         * request flow finishes.
         */
        suspend fun requestLocationPermission(context: Context, permission: LocationPermission): Boolean =
            requestLocationPermissionImpl(context, permission)

        fun hasLocationPermission(context: Context, permission: LocationPermission): Boolean =
            hasLocationPermissionImpl(context, permission)

        fun isLocationServiceEnabled(context: Context): Boolean =
            isLocationServiceEnabledImpl(context)

        fun hasReducedAccuracyInformation(context: Context): Boolean =
            hasReducedAccuracyInformationImpl(context)
    }
    /**
     * Ordered from no access up to full access.
     */
    enum class LocationPermission {
        DENIED,
        WHEN_IN_USE,
        ALWAYS,
    }
}
