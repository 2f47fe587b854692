package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

/**
 * Wraps the Android context for the library: its files and assets, and its preferences.
 */
class Context(val ctx: android.content.Context) {

    val resourcesManager = ResourcesManager(ctx)

    fun getUserPreferences(): UserPreferences = UserPreferencesImpl(ctx, "net.belteria")
}
