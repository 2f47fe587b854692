package net.belteria.ticketing

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

/**
 * File-level logger tagged "TicketManager", shared by all code in this file.
 */
private val logger: Logger = Logging.logger("TicketManager")
