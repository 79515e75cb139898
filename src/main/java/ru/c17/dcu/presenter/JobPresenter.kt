/*
 * Holds the coroutine Jobs a presenter starts, so removeJobs can cancel them all at once.
 */
package ru.c17.dcu.presenter

import kotlinx.coroutines.Job

abstract class JobPresenter {
    /**
     * Список запущенных Job
     */
    protected val jobs: ArrayList<Job> = ArrayList()

    protected fun removeJobs() {
        for (job in jobs) {
            job.cancel()
        }
        jobs.clear()
    }
}
