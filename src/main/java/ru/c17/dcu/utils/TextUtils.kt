/*
 * Checks that a string is non-null, non-empty and matches Android's email address pattern.
 */
package ru.c17.dcu.utils

import android.util.Patterns

class TextUtils {
    companion object{
        fun isValidEmail(target: String?): Boolean {
            return !android.text.TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches()
        }
    }

}
