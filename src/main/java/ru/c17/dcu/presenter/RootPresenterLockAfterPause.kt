package ru.c17.dcu.presenter

// Lock state update run by runLockAfterPause

internal fun RootPresenter.lockAfterPause() {
    // When no view is attached, the lock request is silently dropped.
    view?.setLockState(true)
}
