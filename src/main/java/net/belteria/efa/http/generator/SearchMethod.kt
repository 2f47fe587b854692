package net.belteria.efa.http.generator

/**
 * Pairs each search method with its code string. None has no code.
 */
enum class SearchMethod(val value: String) {
    None(""),
    All("ALL"),
    BoundingBox("BB"),
    Id("ID"),
    Radial("RADIAL")
}
