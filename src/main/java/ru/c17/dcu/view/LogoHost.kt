package ru.c17.dcu.view

/**
 * Implemented by a host that shows or hides its logo on request.
 */
interface LogoHost {
    fun setLogoVisible(visible: Boolean)
}
