/*
 * Holds the log file that ControllerFactory sets on its first logger setup.
 */
package net.belteria.tracking

internal var logFile : net.belteria.common.io.File? = null
