/*
 * Serializable product option holding a list of relation areas, valid once a value is set or when
 * it is optional.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

@Serializable
data class RouteAreasProductOption(
    override val optionKey:String = key,
    override val optionSubType: String = "",
    override val initialData: List<RelationArea>?  = null,
    override val isFixed: Boolean  = false,
    override val isVisible: Boolean  = true,
    override val isOptional: Boolean  = false,
    override var actualData: List<RelationArea>? = null
    ) : ProductOption<List<RelationArea>>() {
        override fun validate():Boolean {
            // Without a value, only optional options pass, and an empty list still counts as set.
            if(this.actualData == null) {
                return this.isOptional
            }
            return true
        }
    companion object {
        /**
         * Default for optionKey.
         */
        const val key = "RouteAreas"
    }
}
