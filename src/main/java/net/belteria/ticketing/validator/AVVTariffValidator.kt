package net.belteria.ticketing.validator

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * Logger tag "TariffValidator" is also used in VRRTariffValidator.kt, so their log lines cannot be
 * told apart by tag.
 */
private val logger: Logger = Logging.logger("TariffValidator")
