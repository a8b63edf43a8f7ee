/*
 * Converts rental time values: play milliseconds into localized hour and minute labels, request
 * input into a rental-hours JSON body, and stored seconds into whole hours. The functions share no
 * state, and the last two throw on invalid input.
 */
package com.belmeren.now.commercial

import android.content.Context
import com.belmeren.now.R
import java.text.NumberFormat
import org.json.JSONObject

/** Human label for a played-content duration, formatted with the current locale's digits. */
fun Context.amnPlayDuration(
    millis: Long,
): String {
    // Only 1 to 59,999 ms gets the under-a-minute label, while zero falls through and shows as
    // zero minutes.
    if (millis in 1 until 60_000) return getString(R.string.amn_stream_less_than_minute)
    // Negative values clamp to zero, and 5,400,000 ms gives 90 minutes, shown below as 1 hour 30
    // minutes.
    val minutes = if (millis < 0) 0L else millis / 60_000
    val hours = minutes / 60
    val remainingMinutes = minutes % 60
    val locale = resources.configuration.locales.get(0)
    val formatter = NumberFormat.getIntegerInstance(locale)

    return if (hours == 0L) {
        getString(R.string.amn_stream_minutes, formatter.format(remainingMinutes))
    } else if (remainingMinutes == 0L) {
        getString(R.string.amn_stream_hours, formatter.format(hours))
    } else {
        getString(
            R.string.amn_stream_hours_minutes,
            formatter.format(hours),
            formatter.format(remainingMinutes),
        )
    }
}

/**
 * Encode the rental hours body, where numeric values must be positive whole hours and
 * "all" is passed through. For "all", a positive finite "expectedSeconds" value from the
 * input is copied into the body unless [omitExpected] is set.
 */
fun rentalHours(
    input: JSONObject,
    omitExpected: Boolean = false,
): JSONObject {
    val hours = input.get("hours")
    if (hours == "all") {
        val body = JSONObject().put("hours", "all")
        if (!omitExpected) {
            // getDouble throws if expectedSeconds is absent or not numeric.
            val expected = input.getDouble("expectedSeconds")
            require(expected.isFinite() && expected > 0.0) { "موجودی زمانی تغییر کرده است ." }
            body.put("expectedSeconds", expected)
        }
        return body
    }
    // A value of 2.5 fails because 2.5 differs from 2.0, and strings fail the Number check.
    require(hours is Number && hours.toDouble() == hours.toLong().toDouble() && hours.toLong() > 0) { "تعداد ساعت باید یک عدد صحیح و مثبت باشد ." }
    return JSONObject().put("hours", hours.toLong())
}

/** Whole hours contained in [seconds], rounded down. */
fun wholeStoredHours(seconds: Double): Int {
    require(seconds.isFinite() && seconds >= 0.0) { "موجودی زمانی معتبر نیست ." }
    // Truncation means 7,199 seconds yields 1.
    return (seconds / 3600.0).toInt()
}
