package net.belteria.common.util

class Barometer(context: Context, update: (Barometer.Data) -> Unit) {

    interface Listener {
        fun onUpdate(data: Data)
    }

    /**
     * estimatedHeight is derived from pressure by internationalHeightFormula unless given
     * explicitly.
     */
    data class Data(val pressure_kPa: Double, val estimatedHeight: Double) {

        constructor(pressure_kPa: Double) : this(
            pressure_kPa,
            internationalHeightFormula(pressure_kPa)
        )
    }

    private val impl = BarometerImpl(context, update)

    fun start() = impl.start()
    fun stop() = impl.stop()
    val isAvailable: Boolean get() = impl.isAvailable()
}

/**
 * Height in metres above sea level from the pressure in kPa, by the international barometric
 * formula with a sea-level pressure of 101.325 kPa.
 */
fun internationalHeightFormula(pressure_kPa: Double): Double =
    44330.0 * (1.0 - Math.pow(pressure_kPa / 101.325, 1.0 / 5.255))
