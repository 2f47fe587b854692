package net.belteria.efa.http

/**
 * Private to this file, so no code elsewhere can read it.
 */
private const val RapidJsonVersion = "10.2.11.46"
