/*
 * Runs the block with the receiver only when it is non-null and non-empty, or non-blank for the
 * whitespace-aware variant.
 */
package net.belteria.common.util.extensions.string

fun String?.whenNotEmpty(block: (String) -> Unit) {
    if (this != null && this.isNotEmpty()) {
        block(this)
    }
}

fun String?.whenNotBlank(block: (String) -> Unit) {
    if (this != null && this.isNotBlank()) {
        block(this)
    }
}
