/*
 * Holds one date and/or time value for a product, where Type decides which parts the user enters
 * and which are fixed. The companion factories build each variant and fill only the fields that
 * variant reads. validate checks the user's actualData against the bounds that apply to the type.
 * orderDateTime gives the value to send: a fresh DateTime for FIXED_NOW, fixedDate joined with
 * fixedTime for FIXED_DATE_TIME, and actualData for every other type.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * optionKey defaults to the companion key, and every DateTime field goes through
 * ISO8601DateTimeSerializer. actualData is the only constructor var, so it is the one field that
 * changes after construction.
 */
@Serializable
/** Option for a date and/or time input */
data class DateTimeProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",

    val type: Type = Type.DATE_TIME,

    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val initialData: DateTime? = null,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    val fixedTime: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val fixedDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val earliestDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestDate: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val earliestTime: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val latestTime: DateTime? = null,

    @Serializable(with = ISO8601DateTimeSerializer::class)
    override var actualData: DateTime? = null,

) : ProductOption<DateTime?>() {
    companion object {
        /**
         * Used as the default optionKey; the factories repeat the same literal as their own
         * default key.
         */
        const val key = "DateTime"

        /**
         * Sets no bounds and no initial value, because orderDateTime never reads actualData for
         * FIXED_NOW.
         */
        internal fun createFixedNow(
            key: String = "DateTime",
            isVisible: Boolean = true
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_NOW,
            isVisible = isVisible
        )

        /**
         * Sets all four bounds, and for DATE_TIME isDateTimeInLimits checks both the date part and
         * the time part of actualData.
         */
        internal fun createDateAndTime(
            key: String = "DateTime",
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null,
            earliestTime: DateTime? = null,
            latestTime: DateTime? = null
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.DATE_TIME,
            isVisible = isVisible,
            initialData = initialDateTime,
            earliestDate = earliestDate,
            latestDate = latestDate,
            earliestTime = earliestTime,
            latestTime = latestTime
        )

        /**
         * Stores fixedTime and date bounds, but isDateTimeInLimits checks no bound for MONTH_YEAR,
         * so validation only requires a non-null actualData.
         */
        internal fun createMonthAndYear(
            key: String = "DateTime",
            isVisible: Boolean = true,
            fixedTime: DateTime,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.MONTH_YEAR,
            isVisible = isVisible,
            initialData = initialDateTime,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate
        )

        /**
         * The date bounds are checked against the date part of actualData. orderDateTime returns
         * actualData unchanged for FIXED_TIME, so fixedTime is stored but not merged into the
         * result here.
         */
        internal fun createFixedTime(
            key: String = "DateTime",
            fixedTime: DateTime,
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestDate: DateTime? = null,
            latestDate: DateTime? = null
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_TIME,
            isVisible = isVisible,
            initialData = initialDateTime,
            fixedTime = fixedTime,
            earliestDate = earliestDate,
            latestDate = latestDate
        )

        /**
         * The time bounds are checked against the time part of actualData, and orderDateTime
         * returns actualData as it is.
         */
        internal fun createFixedDate(
            key: String = "DateTime",
            fixedDate: DateTime,
            isVisible: Boolean = true,
            initialDateTime: DateTime? = null,
            earliestTime: DateTime? = null,
            latestTime: DateTime? = null
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_DATE,
            isVisible = isVisible,
            initialData = initialDateTime,
            fixedDate = fixedDate,
            earliestTime = earliestTime,
            latestTime = latestTime
        )

        /**
         * Requires both fixedDate and fixedTime, which orderDateTime dereferences with !! for this
         * type, and marks the option isFixed.
         */
        internal fun createFixedDateAndTime(
            key: String = "DateTime",
            fixedDate: DateTime,
            fixedTime: DateTime,
            isVisible: Boolean = true,
            childProductOptions: List<ProductOption<Any>> = listOf()
        ): DateTimeProductOption = DateTimeProductOption(
            optionKey = key,
            type = Type.FIXED_DATE_TIME,
            isVisible = isVisible,
            isFixed = true,
            fixedTime = fixedTime,
            fixedDate = fixedDate
        ).also {
            // isEnabled belongs to the base class and is not compared in equals or hashCode.
            it.isEnabled = false
        }

    }

    /** The DateTime for  the order request */
    internal val orderDateTime: DateTime?
        get() = when (type) {
            // A new DateTime() is built on every read rather than stored, so repeated reads need
            // not return the same object.
            Type.FIXED_NOW -> DateTime()
            // Takes year, month and day from fixedDate and hour and minute from fixedTime. For
            // example, day 10 and 14:30 give day 10 at 14:30. Any other part of fixedTime is
            // dropped. It throws if the object was built directly with this type and a null
            // fixedDate or fixedTime.
            Type.FIXED_DATE_TIME ->
                DateTime(
                    fixedDate!!.year,
                    fixedDate.month,
                    fixedDate.day,
                    fixedTime!!.hour,
                    fixedTime.minute
                )
            // Still null until a value is entered, so callers must handle null here.
            Type.DATE_TIME, Type.MONTH_YEAR, Type.FIXED_DATE, Type.FIXED_TIME -> actualData
        }

    enum class Type {
        DATE_TIME,
        MONTH_YEAR,
        FIXED_TIME,
        FIXED_DATE,
        FIXED_DATE_TIME,
        FIXED_NOW
    }

    /**
     * The fixed types take their value from orderDateTime, so they are valid only while no user
     * value has been set.
     */
    override fun validate(): Boolean {
        return when (type) {
            Type.FIXED_NOW, Type.FIXED_DATE_TIME -> actualData == null
            Type.DATE_TIME,
            Type.MONTH_YEAR,
            Type.FIXED_DATE,
            Type.FIXED_TIME -> isDateTimeInLimits()
        }
    }

    private fun isDateTimeInLimits(): Boolean {
        // A missing value is invalid. The later actualData!! calls rely on this check, because a
        // var property cannot be smart-cast.
        actualData ?: return false
        earliestDate?.let {
            // Date bounds apply only to DATE_TIME and FIXED_TIME and compare date() parts, so the
            // limit is inclusive. With earliestDate on day 5, a value on day 5 at 23:00 passes and
            // one on day 4 fails.
            if (type in arrayOf(Type.DATE_TIME, Type.FIXED_TIME) && (it.date() > actualData!!.date())) return false
        }
        latestDate?.let {
            if (type in arrayOf(Type.DATE_TIME, Type.FIXED_TIME) && it.date() < actualData!!.date()) return false
        }
        // Time bounds apply only to DATE_TIME and FIXED_DATE and compare time() parts, so the
        // calendar date plays no part in this check.
        earliestTime?.let {
            if (type in arrayOf(Type.DATE_TIME, Type.FIXED_DATE) && it.time() > actualData!!.time()) return false
        }
        latestTime?.let {
            if (type in arrayOf(Type.DATE_TIME, Type.FIXED_DATE) && it.time() < actualData!!.time()) return false
        }
        return true
    }

    /**
     * Compares every constructor field, in the same order that hashCode combines them, so equal
     * objects always get equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateTimeProductOption) return false
        if (optionKey != other.optionKey) return false
        if (optionSubType != other.optionSubType) return false
        if (type != other.type) return false
        if (isVisible != other.isVisible) return false
        if (isFixed != other.isFixed) return false
        if (isOptional != other.isOptional) return false
        if (initialData != other.initialData) return false
        if (fixedTime != other.fixedTime) return false
        if (fixedDate != other.fixedDate) return false
        if (earliestDate != other.earliestDate) return false
        if (latestDate != other.latestDate) return false
        if (earliestTime != other.earliestTime) return false
        if (latestTime != other.latestTime) return false
        if (actualData != other.actualData) return false
        return true
    }

    /**
     * Folds each field in with the multiplier 31, counting booleans as 1 or 0 and null fields as
     * 0.
     */
    override fun hashCode(): Int {
        var result = optionKey.hashCode()
        result = 31 * result + optionSubType.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (if (isVisible) 1 else 0)
        result = 31 * result + (if (isFixed) 1 else 0)
        result = 31 * result + (if (isOptional) 1 else 0)
        result = 31 * result + (initialData?.hashCode() ?: 0)
        result = 31 * result + (fixedTime?.hashCode() ?: 0)
        result = 31 * result + (fixedDate?.hashCode() ?: 0)
        result = 31 * result + (earliestDate?.hashCode() ?: 0)
        result = 31 * result + (latestDate?.hashCode() ?: 0)
        result = 31 * result + (earliestTime?.hashCode() ?: 0)
        result = 31 * result + (latestTime?.hashCode() ?: 0)
        result = 31 * result + (actualData?.hashCode() ?: 0)
        return result
    }


}
