/*
 * Defines exactly two gender values as a plain enum.
 */
package net.belteria.ticketing

enum class Gender {
    FEMALE, MALE
}
