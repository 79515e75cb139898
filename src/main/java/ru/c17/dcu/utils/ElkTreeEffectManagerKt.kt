/*
 * Interpolates two ARGB colours per channel; fraction 0 gives from, 1 gives to.
 */
@file:JvmName("ElkTreeEffectManagerKt")

package ru.c17.dcu.utils

import android.animation.ArgbEvaluator

internal fun lerpColor(from: Int, to: Int, fraction: Float): Int {
    return ArgbEvaluator().evaluate(fraction, from, to) as Int
}
