/*
 * Holds the filter settings for one coordinate filter and writes them as parameters whose names
 * end in an index. Several filters can then share one request under distinct names. The defaults
 * of -1 and empty lists mean unset and are left out.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.ParametersBuilder

data class CoordFilter(
    val cluster: Int = -1,
    val exclLayers: List<String> = listOf(),
    val inclDrawClasses: List<String> = listOf(),
    val inclPOIH: List<String> = listOf(),
    val type: List<String> = listOf(),
    val exclMots: List<Int> = listOf(),
    val inclMots: List<Int> = listOf(),
) {
    /**
     * Elements are joined with colons, so [1, 5] becomes "1:5".
     */
    private fun join(list: List<*>) = list.joinToString(":")

    private fun ParametersBuilder.addList(idx: Int, name: String, list: List<*>) {
        // The name gets the index appended, for example exclMots_0.
        this.append("${name}_$idx", join(list))
    }

    internal fun fillParameters(idx: Int, parameters: ParametersBuilder) {
        // Only positive clusters are written, so both 0 and the default -1 are omitted. With idx 2
        // and cluster 3, this writes cluster_2=3.
        if (this.cluster > 0) parameters.append("cluster_$idx", this.cluster.toString())
        if (this.exclLayers.size > 0) parameters.addList(idx, "exclLayers", this.exclLayers)
        if (this.inclDrawClasses.size > 0) parameters.addList(idx, "inclDrawClasses", this.inclDrawClasses)
        if (this.inclPOIH.size > 0) parameters.addList(idx, "inclPOIH", this.inclPOIH)
        if (this.type.size > 0) parameters.addList(idx, "type", this.type)
        if (this.exclMots.size > 0) parameters.addList(idx, "exclMots", this.exclMots)
        if (this.inclMots.size > 0) parameters.addList(idx, "inclMots", this.inclMots)
    }
}
