/*
 * Supplies one fixed message string through a no-argument function object.
 */
package net.belteria.tracking

internal object FromJsonErrorMessage : Function0<String> {
    override fun invoke(): String = "Could not create bundle from json"
}
