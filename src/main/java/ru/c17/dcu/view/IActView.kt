package ru.c17.dcu.view

/**
 * View contract with setPb taking a visibility flag, and close.
 */
interface IActView {
    fun setPb(visible: Boolean)
    fun close()
}
