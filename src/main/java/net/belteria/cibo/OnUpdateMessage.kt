package net.belteria.cibo

/**
 * Returns a fixed label naming onUpdate with its single argument label.
 */
internal fun onUpdateMessage()= "onUpdate(event:)"
