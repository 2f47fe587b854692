/*
 * Holds a serializable zone choice for a stop, and validate accepts the chosen zone only when its
 * area number appears among the available zones.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.ZoneInfo

@Serializable
data class RelationIdStopZoneProductionOption (
    override val optionKey: String = key,
    override val optionSubType: String = subType,
    override val initialData: ZoneInfo? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: ZoneInfo? = null

    ): ProductOption<ZoneInfo>(){
    /**
     * These constants are the constructor defaults for optionKey and optionSubType.
     */
    companion object {
        const val key = "RelationId"
        const val subType = "StopZone"
    }

    var priceLevel: String = ""
    var stopId: String = ""
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var requestedTime: DateTime? = null
    var availableDataList: List<ZoneInfo> = emptyList()

    override fun validate(): Boolean {
        if(actualData == null){
            return false
        }
        // Zones match by areaNumber alone, so a list holding area 3 accepts any chosen zone with
        // area 3; an empty list always fails.
        val list = availableDataList.map {
            it.areaNumber
        }
        // The cast is needed because actualData is a var, which Kotlin won't smart-cast.
        return list.contains(
            (actualData as ZoneInfo).areaNumber)


    }
}
