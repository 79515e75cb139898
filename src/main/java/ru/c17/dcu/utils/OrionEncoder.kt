package ru.c17.dcu.utils

class OrionEncoder {

    companion object {

        // Decimal number to hex, left-padded with zeros and cut to the last 6 digits
        fun encode(value: String): String? {
            try {
                // Non-numeric input ends in null. Only the last six hex digits are kept, so "255"
                // gives "0000ff" and "16777216" gives "000000".
                var digit = Integer.toHexString(value.toInt())
                while (true) {
                    if (digit.length >= 6) break
                    digit = "0$digit"
                }
                return digit.substring(digit.length - 6)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
