/*
 * Holds a one-time-password challenge id with its expiry and resend delays.
 */
package com.belmeren.now.portal

data class OtpChallenge(val id: String, val expiresIn: Int, val resendAfter: Int)
