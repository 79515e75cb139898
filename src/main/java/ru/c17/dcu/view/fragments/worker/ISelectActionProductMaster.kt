/*
 * Empty marker interface that declares no members for implementers to provide.
 */
package ru.c17.dcu.view.fragments.worker

interface ISelectActionProductMaster {

}
