/*
 * Text helpers of the portal login: the phone rule PortalActivity.requestCode applies, and digits
 * of other scripts turned into ASCII.
 */
package com.belmeren.now.portal

import com.belmeren.now.portal.ui.OtpCodeView

/**
 * Keeps the digits of [phone], turns a 0098 prefix, or a 98 prefix of a 12-digit number, into a
 * leading 0 and returns the result if it is a mobile number of the form 09XXXXXXXXX, else null.
 */
fun normalizePortalPhone(phone: String): String? {
  var digits = OtpCodeView.asciiDigits(phone.trim())
  if (digits.startsWith("0098")) {
    digits = "0" + digits.drop(4)
  } else if (digits.startsWith("98") && digits.length == 12) {
    digits = "0" + digits.drop(2)
  }
  return digits.takeIf { Regex("09[0-9]{9}").matches(it) }
}

/**
 * Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits become ASCII; every other
 * character is kept.
 */
fun String.englishDigits(): String = buildString(length) {
  this@englishDigits.forEach { char ->
    append(
      when (char) {
        in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
        in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
        else -> char
      }
    )
  }
}
