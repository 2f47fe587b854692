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
    fun isAvailable(): Boolean = impl.isAvailable()
}
