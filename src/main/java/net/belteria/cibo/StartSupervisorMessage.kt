package net.belteria.cibo

/**
 * Returns a fixed label naming the startSupervisor call, which has no arguments.
 */
internal fun startSupervisorMessage() = "startSupervisor()"
