package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.util.StringMapSerializer

/**
 * Produktoption für die Auswahl von Start- und Stopp-Haltestellen
 *
 */
@Serializable
public data class StartStopProductOption (

    override val optionKey: String = key,

    override val optionSubType: String = "",

    /** Flag ob die Option angezeigt wird. */
    override val isVisible: Boolean =  true,

    /** Startwert der Option, wenn diese nicht selbstständig ermittelt wird. */
    override val initialData: TicketStop? = null,

    /** Flag ob der Initialwert ermittelt wird und nicht dem Wert aus initialData entspricht */
    override val isFixed: Boolean = false,

    /** Flag ob eine Option optional ist und ausgeblendet werden darf. */
    override val isOptional: Boolean = false,

    /** Key-Value-Paare zur Filterung der möglichen Haltestellen */
    @Serializable(with = StringMapSerializer::class)
    var filter: Map<String, String> = emptyMap()

) : ProductOption<TicketStop>() {

    /**
     * Not a constructor parameter, so it is left out of equals, hashCode and copy and starts as
     * null on every new instance.
     */
    public override var actualData: TicketStop? = null

    /**
     * Valid only when a stop is chosen and its id is neither null nor empty; a stop with id ""
     * fails just like no stop at all.
     */
    protected override fun validate(): Boolean {
        return actualData != null && actualData?.id.isNullOrEmpty().not()
    }


    public companion object {
        /**
         * Used as the default optionKey, so options built without an explicit key are identified
         * as "StartStop".
         */
        public const val key: String = "StartStop"
    }
}
