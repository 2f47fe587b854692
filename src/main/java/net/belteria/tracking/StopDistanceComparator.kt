/*
 * Orders Bundle.Stop values by ascending distance; compareValues places null distances first.
 */
package net.belteria.tracking

class StopDistanceComparator : Comparator<Bundle.Stop> {
    override fun compare(o1: Bundle.Stop, o2: Bundle.Stop): Int {
        return compareValues(o1.distance, o2.distance)
    }
}
