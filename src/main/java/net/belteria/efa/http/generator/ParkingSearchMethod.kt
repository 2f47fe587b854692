/*
 * Pairs each parking search method with its string code, empty for None.
 */
package net.belteria.efa.http.generator

enum class ParkingSearchMethod(val value: String) {
    None(""),
    All("ALL"),
    BoundingBox("BB"),
    ById("BYID"),
    Ellipse("ELLIPSE"),
    Radial("RADIAL"),
    RadialEscalation("RADIALESCALATION")

}
