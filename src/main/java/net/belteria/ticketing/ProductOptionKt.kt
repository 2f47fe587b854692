/*
 * Holds the logger shared by product options and a comparison that matches two options on key,
 * initial data and flags, ignoring actualData, optionSubType and isEnabled.
 */
@file:JvmName("ProductOptionKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logging

internal val productOptionLogger = Logging.logger("ProductOption")

fun ProductOption<*>.isEqualForChecking(other: ProductOption<*>): Boolean {
    return this.optionKey == other.optionKey &&
            this.initialData == other.initialData &&
            this.isVisible == other.isVisible &&
            this.isFixed == other.isFixed &&
            this.isOptional == other.isOptional
}
