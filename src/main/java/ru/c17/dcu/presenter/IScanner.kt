/*
 * Receives scanned strings; onChangeCellStates does nothing unless overridden.
 */
package ru.c17.dcu.presenter

interface IScanner {
    fun onScan(data: String);
    fun onChangeCellStates(){};
}
