/*
 * Lifecycle and click contract: take gets a view, onClick gets id and tag.
 */
package ru.c17.dcu.presenter

interface IPresenter {
    fun take(v: Any);
    fun remove();
    fun drop();
    fun onClick(id: Int, tag: Any?);
}
