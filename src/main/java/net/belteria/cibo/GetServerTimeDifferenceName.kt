/*
 * A lambda that returns the server time difference call signature as text.
 */
package net.belteria.cibo

internal val GetServerTimeDifferenceName = {"getServerTimeDifference(callback:)"}
